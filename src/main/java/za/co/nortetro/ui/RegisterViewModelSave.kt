/*
 * Saves the form draft as a new record or as an edit, returning what the repository returns.
 */
package za.co.nortetro.ui

import za.co.nortetro.domain.RegisterRecord

suspend fun RegisterViewModel.saveFormState(state: FormState): RegisterRecord {
    // Held in a local so it smart-casts to non-null for editRecord.
    val editId = state.editId
    return if (editId == null) {
        repository.saveNew(state.draft)
    } else {
        repository.editRecord(
            editId,
            state.expectedVersion,
            state.draft,
            state.editor,
            state.reason,
            state.identityChanged
        )
    }
}
