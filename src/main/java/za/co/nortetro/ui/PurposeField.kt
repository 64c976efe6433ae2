/*
 * Shows a multiline purpose field and sends each edit back through the view model.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import za.co.nortetro.domain.KeyData

internal class PurposeField(
    private val key: KeyData,
    private val vm: RegisterViewModel,
) {
    context(_: LazyItemScope)
    @Composable
    fun Content() {
        // Each edit copies the key with only purpose changed, and the error shown is the one
        // stored under purpose.
        EntryField("Purpose", key.purpose, onChange = { v -> vm.updateKey { it.copy(purpose = v) } }, error = vm.errors["purpose"], multiline = true)
    }
}
