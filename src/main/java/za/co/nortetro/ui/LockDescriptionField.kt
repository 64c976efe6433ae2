/*
 * Shows a multiline field for which lock the key is for, and sends each edit back through the view
 * model.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import za.co.nortetro.domain.KeyData

internal class LockDescriptionField(
    private val key: KeyData,
    private val vm: RegisterViewModel,
) {
    context(_: LazyItemScope)
    @Composable
    fun Content() {
        // Only lockDescription changes in the copied key, and LockSuggestion writes this same
        // field.
        EntryField("What Lock Is Key For", key.lockDescription, onChange = { v -> vm.updateKey { it.copy(lockDescription = v) } }, error = vm.errors["lockDescription"], multiline = true)
    }
}
