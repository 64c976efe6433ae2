/*
 * Composable pieces for the home, settings and register-list screens, each drawn only from the
 * values and callbacks the caller passes in. Home tiles count open records, meaning those whose
 * closedAt is null, straight from the records list, so the counts follow whatever list is
 * supplied. The settings pieces share MutableState holders owned by the caller: the inputs and
 * officer rows write into them, and the save actions read them and hand an AppSettings or Officer
 * to the view model. Validation messages come from vm.errors, keyed by field-name strings such as
 * "siteName" and "officer.fullName".
 */
package za.co.nortetro.ui

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Engineering
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.io.File
import za.co.nortetro.domain.AppSettings
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RegisterRecord

/* ---------------- Home ---------------- */

@Composable
fun SiteHeader(settings: AppSettings, onSettings: () -> Unit) {
    // The site column takes the remaining width through weight, so the SETTINGS button keeps its
    // natural size at the row's end; a blank or whitespace-only site name shows as "Not set".
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) { Info("Site", settings.siteName.ifBlank { "Not set" }) }
        TextButton(onClick = onSettings) { Text("SETTINGS") }
    }
}

@Composable
fun SetupPrompt(onSettings: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Save this site's name in Settings before booking anyone on or issuing keys.")
            PrimaryBtn("OPEN SETTINGS", onClick = onSettings)
        }
    }
}

@Composable
fun ContractorsModule(records: List<RegisterRecord>, onContractors: () -> Unit) {
    // Only contractor records with no closedAt count, so closing a booking lowers the number; e.g.
    // three contractor records with one closed and two key records give "2 on site".
    val onSite = records.count { it.kind == RecordKind.CONTRACTOR && it.closedAt == null }
    ModuleButton("Contractors", "$onSite on site", Icons.Outlined.Engineering, onContractors)
}

@Composable
fun KeysModule(records: List<RegisterRecord>, onKeys: () -> Unit) {
    // Same rule as the contractor tile but for KEY records: an issued key stays counted until
    // closedAt is set.
    val issued = records.count { it.kind == RecordKind.KEY && it.closedAt == null }
    ModuleButton("Keys", "$issued issued", Icons.Outlined.Key, onKeys)
}

@Composable
fun ResumeForm(onResume: () -> Unit, form: FormState) {
    // The branch order matters: any draft with an editId is labelled a correction whatever its
    // kind, and only new drafts are split by kind, with every kind other than KEY read as a
    // contractor booking.
    val what = when {
        form.editId != null -> "Correction of a saved record"
        form.draft.kind == RecordKind.KEY -> "Key issue"
        else -> "Contractor booking"
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SectionTitle("Unsaved draft")
            Muted("$what, kept on this phone.")
            PrimaryBtn("RESUME DRAFT", onClick = onResume)
        }
    }
}

@Composable
fun Footer() {
    Muted("Times are South African (SAST). Records, change history and photographs stay on this phone permanently.")
}

/* ---------------- Settings ---------------- */

/** Bytes this app keeps in its data directory, the register included, and the bytes free under its files directory. */
fun storageUsage(context: Context): Pair<Long, Long> {
    // Recursively walks the whole data directory and sums the lengths of regular files only,
    // skipping directories, so the cost grows with the number of stored files and photographs. The
    // free figure is the usable space on the volume holding filesDir. The pair is (used, free), in
    // the order StorageInfo destructures it.
    return context.dataDir.walkTopDown().filter(File::isFile).sumOf(File::length) to context.filesDir.usableSpace
}

@Composable
fun SettingsTitle() = SectionHeader("Settings")

@Composable
fun SiteInput(site: MutableState<String>, vm: RegisterViewModel) {
    // A message under "siteName" turns the field red and appears as supporting text; with no
    // message, supportingText stays null.
    val error = vm.errors["siteName"]
    // Each keystroke only updates the caller's site state; nothing is stored until
    // SaveSettingsAction builds AppSettings from it.
    OutlinedTextField(
        site.value,
        { site.value = it },
        label = { Text("Site name") },
        singleLine = true,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
fun SizeInput(size: MutableIntState) {
    Column {
        SectionTitle("Records per page")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only these three sizes can be picked; a chip shows as selected when the shared int
            // equals its number, so a stored value outside 10, 20 and 50 leaves none selected.
            listOf(10, 20, 50).forEach { n ->
                FilterChip(
                    selected = size.intValue == n,
                    onClick = { size.intValue = n },
                    label = { Text("$n") },
                )
            }
        }
    }
}

@Composable
fun SaveSettingsAction(vm: RegisterViewModel, site: MutableState<String>, size: MutableIntState) {
    // The context is captured during composition because the toast runs later, inside the lambda
    // passed to saveSettings, outside any composable scope.
    val context = LocalContext.current
    PrimaryBtn("Save site") {
        // Site text and page size are saved together as one AppSettings, taken from the current
        // values of both shared states.
        vm.saveSettings(AppSettings(site.value, size.intValue)) {
            toast(context, "Site name saved")
        }
    }
}

@Composable
fun OfficersHeader() = SectionHeader("Security officers")

/** A saved officer; tapping it fills the fields below, so the name can be corrected and saved again. */
@Composable
fun OfficerRow(officer: Officer, number: MutableState<String>, name: MutableState<String>) {
    // Tapping copies both officer fields into the same number and name states that
    // OfficerNumberInput and OfficerNameInput edit, so Add officer then saves the changed values.
    Card(
        onClick = { number.value = officer.companyNumber; name.value = officer.fullName },
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(officer.fullName, style = MaterialTheme.typography.bodyLarge)
            Muted(officer.companyNumber)
        }
    }
}

/**
 * Errors are looked up under "officer.companyNumber" here and "officer.fullName" for the name
 * field.
 */
@Composable
fun OfficerNumberInput(number: MutableState<String>, vm: RegisterViewModel) =
    EntryField("Officer Company Number", number.value, { number.value = it }, vm.errors["officer.companyNumber"])

@Composable
fun OfficerNameInput(name: MutableState<String>, vm: RegisterViewModel) =
    EntryField("Officer Full Name", name.value, { name.value = it }, vm.errors["officer.fullName"], capitalizeWords = true)

@Composable
fun AddOfficerAction(vm: RegisterViewModel, number: MutableState<String>, name: MutableState<String>) {
    PrimaryBtn("Add officer") {
        // The fields are cleared only inside the lambda passed to saveOfficer, so the typed values
        // stay on screen whenever saveOfficer does not run it.
        vm.saveOfficer(Officer(number.value, name.value)) {
            number.value = ""
            name.value = ""
        }
    }
}

/**
 * "form" is checked first and "_form" only when "form" has no entry; with neither, null is passed
 * on.
 */
@Composable
fun SettingsFormError(vm: RegisterViewModel) = ErrorNotice(vm.errors["form"] ?: vm.errors["_form"])

@Composable
fun StorageInfo(storage: State<Pair<Long, Long>>, context: Context) {
    // The pair is (used bytes, free bytes) from storageUsage, both formatted with the platform's
    // short file-size format for the device locale.
    val (used, free) = storage.value
    Info(
        "Storage",
        "This app uses ${Formatter.formatShortFileSize(context, used)} · " +
            "${Formatter.formatShortFileSize(context, free)} free",
    )
}

@Composable
fun PermanenceNote() = Muted("Records, change history and photographs are permanent and can't be deleted.")

/* ---------------- Registers ---------------- */

private fun noun(kind: RecordKind) = if (kind == RecordKind.KEY) "keys" else "contractors"

/**
 * Every kind other than KEY gets the contractor wording, matching noun.
 */
private fun activeWord(kind: RecordKind) = if (kind == RecordKind.KEY) "issued" else "on site"

@Composable
fun RegisterListHeader(kind: RecordKind, onNew: () -> Unit) =
    PrimaryBtn(if (kind == RecordKind.KEY) "ISSUE KEY" else "BOOK CONTRACTOR ON", onClick = onNew)

/**
 * The active word appears only while the filter is on: KEY with active gives "Search issued keys",
 * while contractors without it give "Search contractors".
 */
@Composable
fun RegisterListSearch(active: Boolean, query: String, kind: RecordKind, onQuery: (String) -> Unit) =
    EntryField("Search ${if (active) activeWord(kind) + " " else ""}${noun(kind)}", query, onQuery)

@Composable
fun RegisterListFilter(kind: RecordKind, active: Boolean, onActive: (Boolean) -> Unit) =
    Muted(if (active) "Showing ${noun(kind)} ${activeWord(kind)} only" else "Showing all ${noun(kind)}")

@Composable
fun RegisterListOrder(query: String, kind: RecordKind, onQuery: (String) -> Unit) = Muted("Newest first")

@Composable
fun RegisterListToggle(active: Boolean, kind: RecordKind, onActive: (Boolean) -> Unit) {
    // The whole row is the toggle, with the Switch role for accessibility. The Switch's own
    // onCheckedChange is null, so a tap is handled once, by the row.
    Row(
        Modifier.fillMaxWidth().toggleable(active, role = Role.Switch, onValueChange = onActive),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Only ${activeWord(kind)}", Modifier.weight(1f))
        Switch(checked = active, onCheckedChange = null)
    }
}

@Composable
fun RegisterListEmpty(kind: RecordKind, query: String, active: Boolean) = Muted(
    when {
        // A search query takes priority over the active filter in the message, and it is trimmed
        // before being quoted.
        query.isNotBlank() -> "No ${noun(kind)} match \"${query.trim()}\"."
        active -> "No ${noun(kind)} ${activeWord(kind)}."
        else -> "No ${noun(kind)} recorded yet."
    },
)

@Composable
fun RegisterListRow(pageRecords: List<RegisterRecord>, index: Int, onOpen: (RegisterRecord) -> Unit, kind: RecordKind) {
    // index must lie within pageRecords, or the lookup throws.
    val record = pageRecords[index]
    // Key rows read record.key and all other kinds read record.visit; missing parts become empty
    // strings rather than failing, so a key record without key data shows "Key " and " · ".
    val (title, detail) = if (kind == RecordKind.KEY) {
        "Key ${record.key?.keyNumber.orEmpty()}" to "${record.key?.lockDescription.orEmpty()} · ${record.key?.recipient.orEmpty()}"
    } else {
        record.visit?.companyName.orEmpty() to "Foreman ${record.visit?.foremanName.orEmpty()}"
    }
    Card(onClick = { onOpen(record) }, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(detail)
            // The status text is followed by the opening time as formatted by timeText.
            Muted("${record.status} · ${timeText(record.openedAt)}")
        }
    }
}
