/*
 * Detail and change-history pieces for one saved register record, each a small composable that a
 * screen places in its list. Key records and contractor-visit records share RegisterRecord, and
 * RecordKind chooses the labels and whether record.key or record.visit is read; the visit and key
 * pieces take that part directly. Buttons call RegisterViewModel for sharing, editing, history,
 * navigation and closing, and most are disabled while vm.busy is true. Closing only sets a
 * MutableState owned by the caller, which opens DetailScreen's confirmation dialog.
 */
package za.co.nortetro.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import za.co.nortetro.domain.EditAttribution
import za.co.nortetro.domain.KeyData
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.PhotoRef
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RecordRevision
import za.co.nortetro.domain.RegisterRecord
import za.co.nortetro.domain.VisitData

// ---------- Record detail ----------

@Composable
fun StatusChip(text: String) {
    // The status string is shown exactly as the record holds it; no mapping is done here.
    Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.secondaryContainer) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun FactRow(label: String, value: String) {
    // Label at the start and value at the end of a full-width row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun RecordHeader(record: RegisterRecord) {
    Column(Modifier.fillMaxWidth()) {
        StatusChip(record.status)
        // The title is the key number for key records and the company name otherwise; a missing
        // key or visit gives an empty title rather than failing.
        Text(
            if (record.kind == RecordKind.KEY) record.key?.keyNumber.orEmpty()
            else record.visit?.companyName.orEmpty(),
            style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold
        )
        // Only KEY is checked, so every other kind is laid out as a contractor visit.
        if (record.kind == RecordKind.KEY) {
            Text(record.key?.lockDescription.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                "Issued to ${record.key?.recipient}",
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            FactRow("Issued by", record.openingOfficer.fullName)
        } else {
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
        // Both time rows appear for every kind; only their labels change.
        FactRow(if (record.kind == RecordKind.KEY) "Key logged" else "Contractor booked on",
            timeText(record.openedAt))
        // An open record has no closedAt, so the placeholder stands in until it is booked
        // off.
        FactRow(if (record.kind == RecordKind.KEY) "Key returned" else "Contractor booked off",
            record.closedAt?.let(::timeText) ?: "---")
    }
}

@Composable
fun HistoricalNotice(record: RegisterRecord) {
    Notice("Earlier version, revision ${record.revision}, as it was saved before a later correction. It is shown read-only.")
}

/** The book-off / key-return controls; the button opens the confirm dialog of DetailScreen. */
@Composable
fun CloseSection(record: RegisterRecord, closing: MutableState<Boolean>, vm: RegisterViewModel) {
    // collectAsState is called with no initial value, so settings is a StateFlow, and a change of
    // site name recomposes this section.
    val settings by vm.settings.collectAsState()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A record owned by another site gets no return controls here. Only its own site
        // can close it.
        if (record.siteName != settings.siteName) {
            Notice("This issue's record is active at ${record.siteName}. Return happens there.")
        } else {
            SectionTitle(if (record.kind == RecordKind.KEY) "Key return" else "Book off")
            // Clears any earlier error before the dialog opens so it does not start with a stale
            // message; this plain Button follows only vm.busy, not LocalInputsEnabled.
            Button(
                onClick = {
                    vm.clearError(); closing.value = true
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !vm.busy
            ) {
                Text(if (record.kind == RecordKind.KEY) "Mark key returned" else "Mark contractor booked off")
            }
        }
    }
}

@Composable
fun ActionSection(record: RegisterRecord, vm: RegisterViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // SHARE REPORT uses PrimaryBtn and so also obeys LocalInputsEnabled; the outlined buttons
        // below follow only vm.busy, and passing true to share is the only thing that separates
        // the photos share from the report.
        PrimaryBtn("SHARE REPORT", enabled = !vm.busy) { vm.share(record) }
        DetailButton("SHARE PHOTOS", !vm.busy) { vm.share(record, true) }
        DetailButton("EDIT", !vm.busy) { vm.edit(record) }
        // No enabled flag is passed, so CHANGE HISTORY stays usable while the view model is busy.
        DetailButton("CHANGE HISTORY") { vm.openHistory(record.id) }
    }
}

@Composable
private fun DetailButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = enabled) { Text(text) }
}

@Composable
fun LatestEditSection(record: RegisterRecord, latestEdit: EditAttribution) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The revision shown is the record's current one, while latestEdit supplies when it was
        // corrected, by whom and why.
        SectionTitle("AMENDED · revision ${record.revision}")
        Info("Corrected", timeText(latestEdit.at))
        Info("Editing officer", officerText(latestEdit.officer))
        Info("Edit reason", latestEdit.reason)
    }
}

@Composable
fun CompanyInfo(visit: VisitData) = Info("Company", visit.companyName)

/**
 * The action passed to CallInfo dials visit.companyPhone through dial, which reports a missing
 * phone app through the view model.
 */
@Composable
fun CompanyPhoneCall(visit: VisitData, context: Context, vm: RegisterViewModel) =
    CallInfo("Company phone", visit.companyPhone) { dial(context, vm, visit.companyPhone) }

@Composable
fun ForemanInfo(visit: VisitData) = Info("Foreman", visit.foremanName)

@Composable
fun ForemanPhoneCall(visit: VisitData, context: Context, vm: RegisterViewModel) =
    CallInfo("Foreman phone", visit.foremanPhone) { dial(context, vm, visit.foremanPhone) }

/**
 * noVehicle takes precedence over any registration still stored on the visit.
 */
@Composable
fun VehicleInfo(visit: VisitData) = Info("Vehicle", if (visit.noVehicle) "No vehicle" else visit.vehicleRegistration)

/**
 * crewCount is shown as a plain number under a label that counts the foreman.
 */
@Composable
fun CrewInfo(visit: VisitData) = Info("Crew including foreman", visit.crewCount.toString())

@Composable
fun WhereWorkingInfo(visit: VisitData) = Info("Where working", visit.whereWorking)

@Composable
fun WorkInfo(visit: VisitData) = Info("Work performing", visit.workDescription)

@Composable
fun ForemanPhoto(visit: VisitData) = SavedPhoto("Foreman photograph", visit.portrait)

@Composable
fun DocumentPhoto(visit: VisitData) = SavedPhoto("ID / driving licence / passport", visit.document)

@Composable
fun KeyNumberInfo(key: KeyData) = Info("Key number", key.keyNumber)

@Composable
fun LockInfo(key: KeyData) = Info("Lock / door / area", key.lockDescription)

@Composable
fun RecipientInfo(key: KeyData) = Info("Issued to", key.recipient)

@Composable
fun PurposeInfo(key: KeyData) = Info("Purpose", key.purpose)

@Composable
fun KeyPhoto(key: KeyData) = SavedPhoto("Key photograph", key.photo)

@Composable
fun RecordFooter(record: RegisterRecord) {
    val key = record.kind == RecordKind.KEY
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Info("Record reference", record.id)
        Info("Site", record.siteName)
        Info("Revision", record.revision.toString())
        Info(if (key) "Issued" else "Booked on", timeText(record.openedAt))
        Info(if (key) "Issued by" else "Booked on by", officerText(record.openingOfficer))
        // The close time and closing officer rows appear only once they are set, so an open record
        // shows just the opening rows.
        record.closedAt?.let { Info(if (key) "Returned" else "Booked off", timeText(it)) }
        record.closingOfficer?.let { Info(if (key) "Received back by" else "Booked off by", officerText(it)) }
    }
}

@Composable
fun ClosedNotice(record: RegisterRecord) {
    // An open record has no closedAt, so the whole notice is skipped.
    val closedAt = record.closedAt ?: return
    val span = if (record.kind == RecordKind.KEY) "out for" else "on site for"
    // Reads as the status, the close time, then the span from openedAt to closedAt as formatted by
    // durationText.
    Notice("${record.status} at ${timeText(closedAt)} · $span ${durationText(record.openedAt, closedAt)}")
}

@Composable
fun ReturnerNotice() =
    Muted("Issued-to name identifies the original recipient; it does not identify who physically returned the key.")

@Composable
fun ActionsFooter(vm: RegisterViewModel, record: RegisterRecord) {
    // Navigates by route name, "keys" or "contractors", chosen by the record's kind.
    DetailButton(if (record.kind == RecordKind.KEY) "BACK TO KEYS" else "BACK TO CONTRACTORS", !vm.busy) {
        vm.go(if (record.kind == RecordKind.KEY) "keys" else "contractors")
    }
}

/** A saved photograph as a thumbnail with its capture time. */
@Composable
private fun SavedPhoto(label: String, photo: PhotoRef?) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(label)
        PhotoThumbnail(label, photo)
        // Unlike PhotoPanel, this has no capture button and says plainly when nothing was saved.
        if (photo == null) Muted("No photograph saved")
        else Muted("Captured ${timeText(photo.capturedAt)}")
    }
}

/**
 * For example, company number "123" and name "A B" give "123 · A B".
 */
private fun officerText(officer: Officer) = "${officer.companyNumber} · ${officer.fullName}"

/**
 * ACTION_DIAL only opens the dialler with the number filled in, so no call permission is needed,
 * and the user still has to press call.
 */
private fun dial(context: Context, vm: RegisterViewModel, number: String) {
    try {
        // The number is appended after "tel:" as stored, without any formatting.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)))
    } catch (_: ActivityNotFoundException) {
        vm.notify("No phone app is available to call $number.")
    }
}

// ---------- Change history ----------

@Composable
fun HistoryIntro(current: Boolean) {
    // current picks between the note for the live record and the explanation of the earlier
    // versions listed below.
    Muted(
        if (current) "This is the current saved record."
        else "Each correction keeps the record as it was before. Open an entry to see that earlier version; history cannot be changed."
    )
}

@Composable
fun LoadingHistory() {
    // A 24 dp spinner beside the text, 12 dp apart and centred vertically.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(24.dp))
        Text("Loading change history…")
    }
}

@Composable
fun NoCorrections() = Muted("No corrections have been saved for this record.")

@Composable
fun RevisionRow(rev: RecordRevision, vm: RegisterViewModel) {
    // A tap shows rev.before, the copy saved before this correction, not the record as it stood
    // after it.
    Card(onClick = { vm.showHistorical(rev.before) }, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("Revision ${rev.number}", style = MaterialTheme.typography.titleMedium)
            Text(timeText(rev.editedAt))
            Text("Edited by ${officerText(rev.editor)}")
            Text("Reason: ${rev.reason}")
            Muted("Opens the record as it was before this correction")
        }
    }
}
