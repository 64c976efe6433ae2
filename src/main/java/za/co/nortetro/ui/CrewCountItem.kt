/*
 * Renders the crew-size number field as a lazy list item, sending each edit to the view model
 * through update.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType

internal class CrewCountItem(
    private val state: FormState,
    private val vm: RegisterViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        EntryField(
            label = "Number of Crew Including Foreman",
            value = state.crewText,
            onChange = { v ->
                vm.update {
                    // crewText keeps the raw typed text for display, while crewCount gets its
                    // parsed value, so "12" gives 12 and "" or "4a" gives 0.
                    it.copy(
                        crewText = v,
                        draft = it.draft.copy(visit = it.draft.visit.copy(crewCount = v.toIntOrNull() ?: 0))
                    )
                }
            },
            error = vm.errors["crewCount"],
            keyboardType = KeyboardType.Number,
            helper = "Total team size. One foreman plus four workers = 5."
        )
    }
}
