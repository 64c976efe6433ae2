/*
 * Renders the "What Work Performing" text field as a lazy list item with word capitalisation on.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import za.co.nortetro.domain.VisitData

internal class WorkDescriptionItem(
    private val visit: VisitData,
    private val vm: RegisterViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        // Each edit replaces workDescription through vm.updateVisit, and the field shows any
        // view-model error stored under the workDescription key.
        EntryField(
            label = "What Work Performing",
            value = visit.workDescription,
            onChange = { vm.updateVisit { v -> v.copy(workDescription = it) } },
            error = vm.errors["workDescription"],
            capitalizeWords = true,
        )
    }
}
