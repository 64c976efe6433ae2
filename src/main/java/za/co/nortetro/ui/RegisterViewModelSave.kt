package za.co.nortetro.ui

import za.co.nortetro.domain.RegisterRecord

suspend fun RegisterViewModel.saveFormState(f: FormState): RegisterRecord {
    val editId = f.editId
    // A null editId creates a record; version, editor and reason are used only for edits.
    return if (editId == null) {
        repository.saveNew(f.draft)
    } else {
        repository.editRecord(
            editId,
            f.expectedVersion,
            f.draft,
            f.editor,
            f.reason,
            f.identityChanged
        )
    }
}
