/*
 * Renders the vehicle registration text field as a lazy list item, and each edit replaces
 * vehicleRegistration through vm.updateVisit.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import za.co.nortetro.domain.VisitData

internal class VehicleRegistrationItem(
    private val visit: VisitData,
    private val vm: RegisterViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        // The text shown comes from the constructor's visit, and any error is read under the
        // vehicleRegistration key.
        EntryField(
            label = "Vehicle Registration",
            value = visit.vehicleRegistration,
            onChange = { vm.updateVisit { v -> v.copy(vehicleRegistration = it) } },
            error = vm.errors["vehicleRegistration"],
        )
    }
}
