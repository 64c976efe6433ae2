/*
 * Runs one camera round trip. A capture file is made and handed to the camera app through a
 * FileProvider URI, and when the result returns, the raw file goes to PhotoStore.accept, whose
 * PhotoRef is passed to onPhoto. The error text survives recreation as saveable state, but the
 * saving flag does not. Whenever the raw capture file exists, it is deleted once the result is
 * handled, whether the photo was kept, refused or failed to save. An error replaces the status
 * line with a button that opens the camera again.
 */
package za.co.nortetro.media

import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch
import za.co.nortetro.domain.PhotoKind
import za.co.nortetro.domain.PhotoRef

/**
 * Asks the phone's camera app for one photograph of [kind] for the draft [draftId]. The capture
 * file's path is saved state, so a result that arrives after the activity was recreated still
 * finds its file.
 */
@Composable
fun CaptureScreen(kind: PhotoKind, draftId: String, onPhoto: (PhotoRef) -> Unit, onCancel: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one PhotoStore for the composition instead of building a new one on every
    // recomposition.
    val store = remember { PhotoStore(context) }
    val scope = rememberCoroutineScope()
    var capturePath by rememberSaveable { mutableStateOf<String?>(null) }
    var failure by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so if the activity is recreated in the middle of a save, this flag starts
    // again as false.
    var saving by remember { mutableStateOf(false) }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val raw = capturePath?.let(::File)
        // A refused capture, or a result with no recorded path, counts as a cancel, and any
        // partial file is removed first.
        if (!taken || raw == null) {
            raw?.delete()
            onCancel()
            return@rememberLauncherForActivityResult
        }
        saving = true
        // The save runs in a coroutine tied to this composition, so the result callback returns at
        // once; the finally block removes the raw capture and clears saving whether accept
        // returned or threw.
        scope.launch {
            try {
                onPhoto(store.accept(raw, kind, draftId, System.currentTimeMillis()))
            } catch (error: Exception) {
                // The exception's own message is shown when it has one, otherwise the generic
                // retry text.
                failure = error.message ?: "The photograph could not be saved. Please try again."
            } finally {
                raw.delete()
                saving = false
            }
        }
    }

    fun open() {
        // Clearing the old error first brings back the status text while the camera is open.
        failure = null
        try {
            val file = store.newCaptureFile()
            // Must be set before launch, because the result callback finds the file through
            // capturePath rather than through this local.
            capturePath = file.path
            // The authority is the package name plus ".files" and must match a FileProvider
            // declared for the app; if getUriForFile throws for a file outside the provider's
            // paths, the generic catch below shows its message.
            camera.launch(FileProvider.getUriForFile(context, "${context.packageName}.files", file))
        } catch (_: ActivityNotFoundException) {
            failure = "No camera app is available on this phone."
        } catch (error: Exception) {
            failure = error.message ?: "The camera could not be opened."
        }
    }

    // Opens the camera once; after recreation the pending result is delivered instead.
    LaunchedEffect(Unit) { if (capturePath == null) open() }

    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The when covers every PhotoKind, so a new kind will not compile here until it has a
            // title.
            Text(
                when (kind) {
                    PhotoKind.PORTRAIT -> "Foreman photograph"
                    PhotoKind.DOCUMENT -> "ID document photograph"
                    PhotoKind.KEY -> "Key photograph"
                },
                style = MaterialTheme.typography.titleLarge,
            )
            // Copied into a local so the null check smart-casts; the delegated property itself
            // cannot be smart-cast.
            val problem = failure
            if (problem != null) {
                Text(problem, color = MaterialTheme.colorScheme.error)
                Button(onClick = ::open, modifier = Modifier.fillMaxWidth()) { Text("TRY AGAIN") }
            } else {
                Text(if (saving) "Saving the photograph…" else "Take the photograph in the camera app.")
            }
            // Disabled while saving, so onCancel cannot fire while accept is still running.
            OutlinedButton(onClick = onCancel, enabled = !saving, modifier = Modifier.fillMaxWidth()) { Text("CANCEL") }
        }
    }
}
