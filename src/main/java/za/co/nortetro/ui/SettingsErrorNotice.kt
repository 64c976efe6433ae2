/*
 * Warns that the Site Name must be saved in Settings before this record can be saved, and offers a
 * button that opens Settings.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class SettingsErrorNotice(
    private val vm: RegisterViewModel,
) {
    context(_: LazyItemScope)
    @Composable
    fun Content() {
        ErrorNotice("Save the Site Name in Settings before saving this record.")
        // The destination is passed to vm.go as the plain string settings.
        TextButton(onClick = { vm.go("settings") }) { Text("OPEN SETTINGS") }
    }
}
