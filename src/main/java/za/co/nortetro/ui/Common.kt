/*
 * Shared Compose building blocks for the register screens: page layout, headings, notices,
 * buttons, text fields, officer pickers and photo slots. Inputs and buttons also read
 * LocalInputsEnabled, so a screen can freeze them all at once by providing false around its
 * content, while each caller can still disable one with its own flag. Photo slots load their image
 * through PhotoStore and decodePhoto on the IO dispatcher and show nothing until a bitmap exists.
 */
package za.co.nortetro.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.PhotoRef
import za.co.nortetro.media.PhotoStore
import za.co.nortetro.media.decodePhoto

/** False while a save runs, so every input of the page is held still. */
val LocalInputsEnabled = compositionLocalOf { true }

/**
 * Content is a LazyListScope block, so callers add item or items calls rather than plain
 * composables; padding is 16 dp around and 12 dp between items.
 */
@Composable
fun Page(content: LazyListScope.() -> Unit) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
fun SectionHeader(text: String) = Text(text, style = MaterialTheme.typography.titleLarge)

@Composable
fun SectionTitle(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)

@Composable
fun Muted(text: String) = Text(text, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
fun Notice(text: String) {
    Card(Modifier.fillMaxWidth()) { Text(text, Modifier.padding(12.dp)) }
}

/**
 * A null text draws nothing, so callers can pass a possibly absent error straight in.
 */
@Composable
fun ErrorNotice(text: String?) {
    if (text != null) Text(text, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Enabled only when both the caller's flag and LocalInputsEnabled are true, and never shorter than
 * 56 dp.
 */
@Composable
fun PrimaryBtn(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
        enabled = enabled && LocalInputsEnabled.current,
    ) { Text(text) }
}

/**
 * Shows a short Android Toast with the given text.
 */
fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

@Composable
fun Info(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A full-width outlined text field that is disabled when either its own flag or LocalInputsEnabled
 * is false.
 */
@Composable
fun EntryField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    error: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    helper: String? = null,
    multiline: Boolean = false,
    capitalizeWords: Boolean = false,
    enabled: Boolean = true,
) {
    // An error takes the supporting slot ahead of the helper; with neither, the slot is null and
    // no supporting line is drawn. Capitalisation is Words when capitalizeWords is set and
    // Sentences otherwise, and multiline turns off singleLine and starts the field three lines
    // tall.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled && LocalInputsEnabled.current,
        label = { Text(label) },
        supportingText = (error ?: helper)?.let { { Text(it) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(
            capitalization = if (capitalizeWords) KeyboardCapitalization.Words else KeyboardCapitalization.Sentences,
            keyboardType = keyboardType,
        ),
        singleLine = !multiline,
        minLines = if (multiline) 3 else 1,
    )
}

/** Company number and full name, with each saved officer of the roster offered to fill both. */
@Composable
fun OfficerFields(
    sectionLabel: String,
    officer: Officer,
    onChange: (Officer) -> Unit,
    officers: List<Officer>,
    errors: Map<String, String>,
    prefix: String = "officer",
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(sectionLabel)
        // Uses Officer equality, so the officer now in the fields is not offered again; each other
        // roster entry becomes a button that replaces both fields in one onChange, enabled only by
        // LocalInputsEnabled.
        officers.filter { it != officer }.forEach { saved ->
            OutlinedButton(onClick = { onChange(saved) }, enabled = LocalInputsEnabled.current) {
                Text("${saved.companyNumber} · ${saved.fullName}")
            }
        }
        // Error keys are the prefix plus the field name; for example, prefix "editor" reads
        // errors["editor.companyNumber"] and errors["editor.fullName"].
        EntryField("Officer Company Number", officer.companyNumber, { onChange(officer.copy(companyNumber = it)) }, errors["$prefix.companyNumber"])
        EntryField("Officer Full Name", officer.fullName, { onChange(officer.copy(fullName = it)) }, errors["$prefix.fullName"], capitalizeWords = true)
    }
}

/** The saved picture of [photo], decoded off the main thread; nothing while it loads or can't be read. */
@Composable
fun PhotoThumbnail(label: String, photo: PhotoRef?) {
    val context = LocalContext.current
    // produceState restarts when photo changes, but its state is kept, so the previous bitmap
    // stays on screen until the new decode sets a value; a null photo sets null.
    val bitmap by produceState<android.graphics.Bitmap?>(null, photo) {
        // Any failure in finding or decoding the file is absorbed by runCatching and leaves the
        // bitmap null, so an unreadable file shows no image rather than an error.
        value = photo?.let { runCatching { withContext(Dispatchers.IO) { decodePhoto(PhotoStore(context).file(it), 480) } }.getOrNull() }
    }
    // The image is full width and capped at 240 dp tall.
    bitmap?.let { Image(it.asImageBitmap(), contentDescription = label, modifier = Modifier.fillMaxWidth().heightIn(max = 240.dp)) }
}

/** A photograph slot: the saved picture when there is one, and the camera button. */
@Composable
fun PhotoPanel(label: String, photo: PhotoRef?, onCapture: () -> Unit, error: String? = null, selected: Boolean = true) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle(label)
        PhotoThumbnail(label, photo)
        // When selected is false, " · saved version" is added to the capture caption.
        photo?.let { Muted("Captured ${timeText(it.capturedAt)}" + if (selected) "" else " · saved version") }
        OutlinedButton(onClick = onCapture, enabled = LocalInputsEnabled.current) {
            // The same button takes the first photo or replaces the current one; only the label
            // follows whether a photo exists.
            Text(if (photo == null) "TAKE PHOTO" else "RETAKE PHOTO")
        }
        ErrorNotice(error)
    }
}
