package za.co.nortetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import za.co.nortetro.domain.AppSettings
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RegisterRecord

// Readers and writers for the state delegates held by the app.
private fun recordsOf(records: State<List<RegisterRecord>>): List<RegisterRecord> {
    return records.value
}

internal fun settingsOf(settings: State<AppSettings>): AppSettings {
    return settings.value
}

internal fun officersOf(officers: State<List<Officer>>): List<Officer> {
    return officers.value
}

private fun leaveFormOf(leaveForm: MutableState<Boolean>): Boolean {
    return leaveForm.value
}

private fun setLeaveForm(leaveForm: MutableState<Boolean>, value: Boolean) {
    leaveForm.value = value
}

private fun newKindOf(newKind: MutableState<RecordKind?>): RecordKind? {
    return newKind.value
}

private fun setNewKind(newKind: MutableState<RecordKind?>, kind: RecordKind?) {
    newKind.value = kind
}

// Starts a new record, or asks first when a form is already open.
private fun startRegistration(
    vm: RegisterViewModel,
    newKind: MutableState<RecordKind?>,
    kind: RecordKind,
) {
    // The busy check comes first, so while a save is running no form is started and no prompt is
    // queued, even if a form is already open.
    if (vm.busy) {
        vm.notify("Wait for the current save to finish.")
    } else if (vm.form != null) {
        // With a form open, only the requested kind is stored, and the open form is left in place.
        setNewKind(newKind, kind)
    } else {
        vm.newRecord(kind)
    }
}

@Composable
fun HomeScreen(
    settings: AppSettings,
    records: List<RegisterRecord>,
    form: FormState?,
    onContractors: () -> Unit,
    onKeys: () -> Unit,
    onSettings: () -> Unit,
    onResume: () -> Unit,
) {
    Page {
        item { SettingsHeader(settings) }
        // A site name of only spaces counts as blank and still shows the setup prompt.
        if (settings.siteName.isBlank()) item { SetupPrompt(onSettings) }
        item { RecordsSummary(records, onContractors) }
        item { KeysSection(records, onKeys) }
        // The resume card appears only while a form is in progress.
        if (form != null) item {
            ResumeForm(onResume, form)
        }
        item { Footer() }
    }
}

@Composable
fun ModuleButton(
    title: String,
    subtitle: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // The minimum height keeps every module button at least this tall and still lets long text
    // grow it.
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 124.dp),
        shape = MaterialTheme.shapes.large,
        contentPadding = PaddingValues(24.dp),
    ) {
        // The icons carry no description because the title and subtitle text already say what the
        // button does.
        Icon(icon, contentDescription = null, modifier = Modifier.size(36.dp))
        Spacer(Modifier.width(20.dp))
        // The weight takes the width left after the icons, so the chevron stays at the trailing
        // edge however long the text is.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            Text(subtitle, style = MaterialTheme.typography.bodyLarge)
        }
        Icon(Icons.Outlined.ChevronRight, contentDescription = null)
    }
}
