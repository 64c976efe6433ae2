/*
 * Renders the "Where Working" text field as a lazy list item with word capitalisation on.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import za.co.nortetro.domain.VisitData

internal class WhereWorkingItem(
    private val visit: VisitData,
    private val vm: RegisterViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        // Each edit is copied into whereWorking through vm.updateVisit, and any error stored under
        // the whereWorking key is shown.
        EntryField(
            label = "Where Working",
            value = visit.whereWorking,
            onChange = { vm.updateVisit { v -> v.copy(whereWorking = it) } },
            error = vm.errors["whereWorking"],
            capitalizeWords = true,
        )
    }
}
