/*
 * Shows the key number as an editable field inside a lazy list item, sending each edit back
 * through the view model.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import za.co.nortetro.domain.KeyData

internal class KeyNumberEntry(
    private val key: KeyData,
    private val vm: RegisterViewModel,
) {
    context(_: LazyItemScope)
    @Composable
    fun Content() {
        // Each edit copies the key with only keyNumber changed, and the error shown is the one
        // stored under keyNumber.
        EntryField("Key Number", key.keyNumber, onChange = { v -> vm.updateKey { it.copy(keyNumber = v) } }, error = vm.errors["keyNumber"])
    }
}
