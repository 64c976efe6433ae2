/*
 * Shows the lock description from a suggested KeyData and lets the user copy it into the current
 * key with one tap.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import za.co.nortetro.domain.KeyData

internal class LockSuggestion(
    private val suggestion: KeyData,
    private val vm: RegisterViewModel,
) {
    context(_: LazyItemScope)
    @Composable
    fun Content() {
        Text("Previously used for: ${suggestion.lockDescription}", style = MaterialTheme.typography.bodyMedium)
        // Tapping replaces whatever lockDescription was typed with the suggestion's text and keeps
        // the key's other fields.
        TextButton(onClick = { vm.updateKey { it.copy(lockDescription = suggestion.lockDescription) } }) { Text("USE THIS LOCK") }
    }
}
