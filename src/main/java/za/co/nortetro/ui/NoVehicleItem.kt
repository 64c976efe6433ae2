/*
 * Renders a "No vehicle" checkbox row as a lazy list item that flips the visit's noVehicle flag
 * through vm.updateVisit. Both the row and the checkbox can change the flag, and each one clears
 * the vehicle registration under its own rule.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import za.co.nortetro.domain.VisitData

internal class NoVehicleItem(
    private val vm: RegisterViewModel,
    private val visit: VisitData
) {
    @Composable
    fun LazyItemScope.Content() {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // A click anywhere on the row inverts the current flag and always blanks
                        // vehicleRegistration, whether the flag is turning on or off.
                        vm.updateVisit {
                            it.copy(
                                noVehicle = !it.noVehicle,
                                vehicleRegistration = ""
                            )
                        }
                    }
                    .heightIn(min = 48.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The tick shown comes from the visit passed in, and a change blanks the
                // registration only when the box becomes checked, so unchecking keeps whatever
                // registration is stored.
                Checkbox(
                    checked = visit.noVehicle,
                    onCheckedChange = {
                        vm.updateVisit { v ->
                            v.copy(
                                noVehicle = it,
                                vehicleRegistration = if (it) "" else v.vehicleRegistration
                            )
                        }
                    },
                )
                Text("No vehicle", style = MaterialTheme.typography.bodyLarge)
            }
    }
}
