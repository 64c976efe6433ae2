/*
 * Shows the recipient's name as an editable field and sends each edit back through the view model.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import za.co.nortetro.domain.KeyData

internal class RecipientField(
    private val key: KeyData,
    private val vm: RegisterViewModel,
) {
    context(_: LazyItemScope)
    @Composable
    fun Content() {
        // Each edit copies the key with only recipient changed, and the error shown is the one
        // stored under recipient.
        EntryField("Issued To Name", key.recipient, onChange = { v -> vm.updateKey { it.copy(recipient = v) } }, error = vm.errors["recipient"])
    }
}
