package za.co.nortetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RecordStatus
import za.co.nortetro.domain.RegisterRecord

/* ---------------- Detail / close-out ---------------- */

@Composable
private fun DetailScreen(record: RegisterRecord, vm: RegisterViewModel, officers: List<Officer>, historical: Boolean = false) {
    val context = LocalContext.current
    // State is keyed on record.id, so opening a different record starts with the dialog closed and
    // blank officer fields, while the same record keeps them across recreation.
    var closing by rememberSaveable(record.id) { mutableStateOf(false) }
    var recvNum by rememberSaveable(record.id) { mutableStateOf("") }
    var recvName by rememberSaveable(record.id) { mutableStateOf("") }

    Page {
        item {
            // Cross-site banner — the key/booking below is managed
            // at its own site, shown read-only here.
            if (!historical && record.siteId != vm.siteId) {
                Notice(
                    "View only — managed at ${record.siteName}. Switch to " +
                        "${record.siteName} to record its return or do-not-issue."
                )
            }
            Column(Modifier.fillMaxWidth()) {
                // For a historical record a key shows COMPLETED and a visit shows DO_NOT_ISSUE.
                // Otherwise both show ACTIVE.
                val active = if (historical) RecordStatus.COMPLETED else RecordStatus.ACTIVE
                val issued = if (historical) RecordStatus.DO_NOT_ISSUE else active
                StatusChip(if (record.kind == RecordKind.KEY) active else issued)
                Text(
                    if (record.kind == RecordKind.KEY) record.key?.keyNumber.orEmpty()
                    else record.visit?.companyName.orEmpty(),
                    style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold
                )
                if (record.kind == RecordKind.KEY) {
                    Text(record.key?.lockDescription.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        "Issued to ${record.key?.recipient}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    FactRow("Issued by", record.key?.issuedBy.orEmpty())
                } else {
                    Text(record.visit?.contractNumber.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    FactRow("Foreman", record.visit?.foremanName.orEmpty())
                    FactRow("Vehicle",
                        when {
                            record.visit?.noVehicle == true -> "No vehicle"
                            // isNullOrEmpty covers both a missing visit and a blank registration,
                            // and either falls through to the dash.
                            !record.visit?.vehicleRegistration.isNullOrEmpty() -> record.visit?.vehicleRegistration.orEmpty()
                            else -> "—"
                        })
                }
                FactRow(if (record.kind == RecordKind.KEY) "Key logged" else "Contractor booked on",
                    record.openedAt?.toReadableSast().orEmpty())
                // An open record has no closedAt, so the placeholder stands in until it is booked
                // off.
                FactRow("Contractor booked off",
                    record.closedAt?.toReadableSast() ?: "---")

                Spacer(Modifier.height(16.dp))
                // A record owned by another site gets no return controls here. Only its own site
                // can close it.
                if (!historical && record.siteId != vm.siteId) {
                    Notice("This issue's record is active at ${record.siteName}. Return happens there.")
                } else if (!historical) {
                    SectionTitle(if (record.kind == RecordKind.KEY) "Key return" else "Book off")
                    var when_ by remember { mutableStateOf("Now") }
                    var backDate by remember { mutableStateOf(isoDateNow()) }
                    Text("Receiving time", style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold)
                    // No reason is collected on this screen, so an empty string and a no-op
                    // handler are passed.
                    TimeChoice(
                        when_ = when_, onWhen = { when_ = it; vm.clearError("when") },
                        backDate = backDate, onBackDate = { backDate = it },
                        reason = "", onReason = {}, vm = vm,
                        nowLabel = if (record.kind == RecordKind.KEY) "Key received back now"
                                   else "Contractor booked off now"
                    )
                    // This message sits under the time choice and is cleared whenever the choice
                    // changes.
                    vm.errors["when"]?.let { Text(it, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall) }
                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = {
                            vm.clearError(); closing = true
                        },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        enabled = !vm.busy && (when_ != "Backdate" || backDate.isNotEmpty())
                    ) {
                        Text(if (record.kind == RecordKind.KEY) "Mark key returned" else "Mark contractor booked off")
                    }
                }
            }
        }
    }

    // The dialog closes only through onSuccess, Cancel or dismissal. A failed confirm leaves it
    // open with recvNum and recvName intact and the errors shown inside.
    if (closing) {
        AlertDialog(
            onDismissRequest = { if (!vm.busy) closing = false },
            confirmButton = {
                Button(
                    onClick = {
                        vm.confirmClose(
                            record, recvNum, recvName,
                            onSuccess = { closing = false }
                        )
                    },
                    enabled = !vm.busy
                ) { if (vm.busy) CircularProgressIndicator(Modifier.size(18.dp)) else Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { closing = false }, enabled = !vm.busy) { Text("Cancel") }
            },
            title = {
                Text(
                    if (record.kind == RecordKind.KEY) "Return key ${record.key?.keyNumber}?"
                    else "Book this team off site?"
                )
            },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        if (record.kind == RecordKind.KEY)
                            "${record.key?.lockDescription}\nIssued to ${record.key?.recipient}"
                        else
                            "${record.visit?.companyName}\nForeman: ${record.visit?.foremanName}\n" +
                                (if (record.visit?.noVehicle == true) "No vehicle"
                                 else record.visit?.vehicleRegistration)
                    )
                    // The officer is rebuilt from the two saved strings on each recomposition, and
                    // onChange writes both fields back together.
                    OfficerFields(
                        if (record.kind == RecordKind.KEY) "Received back by" else "Booked off by",
                        Officer(recvNum, recvName),
                        onChange = { recvNum = it.companyNumber; recvName = it.fullName },
                        officers = officers, errors = vm.errors
                    )
                    // The "form" key takes precedence, and "_form" is shown only when "form" is
                    // absent.
                    ErrorNotice(vm.errors["form"] ?: vm.errors["_form"])
                    Text("The device time will be recorded when you confirm.",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
}
