package za.co.nortetro.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.media.CaptureScreen
import za.co.nortetro.media.ShareReports

// The route-driven register screen: back handling, snackbars,
// share hand-off, the title, the route content and the confirm dialogs.
private const val HOME_ROUTE = "home"

private const val CONTRACTOR_ROUTE = "contractors"

private const val KEY_ROUTE = "keys"

private const val SETTINGS_ROUTE = "settings"

private const val RECORD_ROUTE_PREFIX = "detail:"

private const val HISTORY_ROUTE_PREFIX = "history:"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterApp(vm: RegisterViewModel) {
    val records by vm.records.collectAsState()
    val settings by vm.settings.collectAsState()
    val officers by vm.officers.collectAsState()
    val context = LocalContext.current
    val snack = remember { SnackbarHostState() }
    // These flags use plain remember, so an open dialog is lost on a configuration change.
    var leaveForm by remember { mutableStateOf(false) }
    var newKind by remember { mutableStateOf<RecordKind?>(null) }
    val route = vm.route

    fun goBack() {
        // Every back path is refused while a save is running. System back still reaches this check
        // even though the toolbar button is disabled.
        if (vm.busy) vm.notify("Wait for the current save to finish.")
        else when {
            route == "camera" -> vm.go("form")
            route == "review" -> vm.go("form")
            route == "form" -> leaveForm = true
            route.startsWith(RECORD_ROUTE_PREFIX) -> {
                // A detail page returns to the list of its own kind. A record that cannot be found
                // falls back to the contractor list.
                val record = records.firstOrNull { it.id == route.substringAfter(':') }
                vm.go(if (record?.kind == RecordKind.KEY) KEY_ROUTE else CONTRACTOR_ROUTE)
            }
            route.startsWith(HISTORY_ROUTE_PREFIX) -> {
                // substringAfter(':') splits at the first colon, so "history:abc" goes back to
                // "detail:abc".
                vm.go("$RECORD_ROUTE_PREFIX${route.substringAfter(':')}")
            }
            // With no historical record, the target becomes "history:" with an empty id.
            route == "snapshot" -> vm.go("$HISTORY_ROUTE_PREFIX${vm.historicalRecord?.id ?: ""}")
            else -> vm.go(HOME_ROUTE)
        }
    }

    // Asks before replacing an unsaved draft with a new record.
    fun start(kind: RecordKind) {
        // A non-null form means a draft exists. Its kind is held until the discard dialog is
        // answered.
        if (vm.form != null) newKind = kind
        else vm.newRecord(kind)
    }

    // On the home route system back is not intercepted, so the platform's default back behaviour
    // applies.
    BackHandler(enabled = route != HOME_ROUTE, onBack = ::goBack)

    // showSnackbar suspends until the snackbar is dismissed, so the message is consumed only
    // afterwards. A new message restarts the effect.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            snack.showSnackbar(it)
            vm.consumeMessage()
        }
    }

    // Keyed on the request token rather than the record, so a second share of the same record
    // starts the effect again.
    LaunchedEffect(vm.pendingShare?.token) {
        vm.pendingShare?.let { request ->
            val activity = context.activity()
            // The record is already saved at this point, so the message tells the user to share
            // again from the detail screen.
            if (activity == null) {
                vm.notify("Record saved. Open it and choose Share again.")
                return@let
            }
            try {
                try {
                    val share = ShareReports(context)
                    if (request.photographs) share.sharePhotos(activity, request.record)
                    else {
                        // The PDF is built on the IO dispatcher. sharePdf then runs back on the
                        // effect's own dispatcher.
                        val file = withContext(Dispatchers.IO) { share.buildPdf(request) }
                        share.sharePdf(activity, file)
                    }
                } catch (_: Exception) {
                    vm.notify("The record is saved. Sharing could not open; check storage and use Share again.")
                }
            } finally {
                vm.consumeShare()
            }
        }
    }

    // Any route not listed here, the detail prefix included, gets "Record detail".
    val title = when {
        route == HOME_ROUTE -> "Site Register"
        route == CONTRACTOR_ROUTE -> "Contractors"
        route == KEY_ROUTE -> "Keys"
        route == SETTINGS_ROUTE -> "Settings"
        route == "form" ->
            if (vm.form?.editId != null) "Edit Record"
            else if (vm.form?.draft?.kind == RecordKind.KEY) "Issue Key"
            else "Book Contractor On"
        route == "review" -> "Review correction"
        route.startsWith(HISTORY_ROUTE_PREFIX) -> "Change History"
        route == "snapshot" -> "Historical snapshot"
        else -> "Record detail"
    }

    // The camera is drawn full-screen without the Scaffold. Nothing is shown when there is no
    // form.
    if (route == "camera") {
        vm.form?.let {
            CaptureScreen(vm.captureKind, it.draft.id, vm::acceptPhoto) { vm.go("form") }
        }
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(title) },
                    navigationIcon = {
                        if (route != HOME_ROUTE) {
                            IconButton(onClick = ::goBack, enabled = !vm.busy) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                            }
                        }
                    },
                    actions = {
                        if (route == "form" && vm.form?.editId == null) {
                            // Preview is offered only for new contractor records. It stays
                            // disabled until vm.preview exists.
                            if (vm.form?.draft?.kind == RecordKind.CONTRACTOR)
                                TextButton(
                                    onClick = { vm.preview?.let(vm::exportPreviewPdf) },
                                    enabled = vm.preview != null,
                                ) { Text("PREVIEW PDF") }
                            TextButton(onClick = vm::discardDraft) { Text("DISCARD") }
                        }
                    },
                )
            },
            snackbarHost = { SnackbarHost(snack) },
        ) { padding ->
            Box(modifier = Modifier.padding(padding)) {
                // A load error replaces every route's content. The return skips the route switch
                // below.
                if (vm.loadError != null) {
                    Page {
                        item {
                            Text(
                                "The register database cannot be opened. Check available phone storage, then reopen the app or create a backup after it opens.",
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                    return@Scaffold
                }
                when (route) {
                    HOME_ROUTE -> HomeScreen(
                        settings = settings,
                        records = records,
                        activeDraft = vm.form,
                        onContractors = { vm.go(CONTRACTOR_ROUTE) },
                        onKeys = { vm.go(KEY_ROUTE) },
                        onSettings = { vm.go(SETTINGS_ROUTE) },
                        onResumeDraft = vm::resumeDraft,
                    )
                    CONTRACTOR_ROUTE -> RegisterList(
                        RecordKind.CONTRACTOR,
                        records,
                        settings.pageSize,
                        { start(RecordKind.CONTRACTOR) },
                        { vm.go("$RECORD_ROUTE_PREFIX${it.id}") },
                    )
                    KEY_ROUTE -> RegisterList(
                        RecordKind.KEY,
                        records,
                        settings.pageSize,
                        { start(RecordKind.KEY) },
                        { vm.go("$RECORD_ROUTE_PREFIX${it.id}") },
                    )
                    SETTINGS_ROUTE -> SettingsScreen(vm, settings, officers)
                    "form" -> CompositionLocalProvider(LocalInputsEnabled provides !vm.busy) {
                        FormScreen(vm, settings, officers)
                    }
                    "review" -> ReviewScreen(vm)
                    else -> when {
                        route.startsWith(RECORD_ROUTE_PREFIX) -> {
                            val record = records.firstOrNull { it.id == route.substringAfter(':') }
                            // The record is looked up on each recomposition, so a deleted record
                            // shows the missing message.
                            if (record != null) DetailScreen(record, vm, officers)
                            else Page { item { Text("This record is missing or could not be opened.") } }
                        }
                        route.startsWith(HISTORY_ROUTE_PREFIX) -> HistoryScreen(vm)
                        // Nothing is drawn when historicalRecord is null.
                        route == "snapshot" -> vm.historicalRecord?.let {
                            DetailScreen(it, vm, officers, true)
                        }
                    }
                }
            }
        }
    }

    // Choosing to keep the draft cancels the edit request and then reopens the existing draft.
    vm.pendingEdit?.let {
        AlertDialog(
            onDismissRequest = vm::cancelEditRequest,
            title = { Text("Edit this named record") },
            text = {
                Text(
                    "The unsaved draft belongs to another record. Your current input will be restored after the corrected original is loaded. You must re-select any new photo.",
                )
            },
            confirmButton = {
                TextButton(onClick = vm::confirmEdit) {
                    Text("EDIT + PICK NEW PHOTO", fontFamily = FontFamily.Monospace)
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    vm.cancelEditRequest()
                    vm.resumeDraft()
                }) { Text("KEEP MY DRAFT", fontFamily = FontFamily.Monospace) }
            },
        )
    }

    // Three outcomes: delete the draft, keep it and go home, or stay on the form.
    if (leaveForm) {
        AlertDialog(
            onDismissRequest = { leaveForm = false },
            title = { Text("Leave this page?") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Your draft can stay on this phone so you can finish it later.")
                    TextButton(onClick = {
                        leaveForm = false
                        vm.discardDraft()
                    }) { Text("DELETE DRAFT", fontFamily = FontFamily.Monospace) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    leaveForm = false
                    vm.go(HOME_ROUTE)
                }) { Text("KEEP DRAFT + LEAVE", fontFamily = FontFamily.Monospace) }
            },
            dismissButton = {
                TextButton(onClick = { leaveForm = false }) { Text("STAY") }
            },
        )
    }

    // Keeping the draft clears the pending kind and resumes the draft instead of starting a new
    // record.
    newKind?.let { pending ->
        AlertDialog(
            onDismissRequest = { newKind = null },
            title = { Text("Discard this unsaved draft?") },
            text = { Text("Starting another record will remove the current draft.") },
            confirmButton = {
                TextButton(onClick = {
                    newKind = null
                    vm.newRecord(pending)
                }) { Text("DISCARD + START NEW", fontFamily = FontFamily.Monospace) }
            },
            dismissButton = {
                TextButton(onClick = {
                    newKind = null
                    vm.resumeDraft()
                }) { Text("KEEP DRAFT") }
            },
        )
    }
}

/**
 * Walks down the ContextWrapper chain, because LocalContext can be a wrapper around the Activity
 * rather than the Activity itself. It returns null once the chain reaches a base context that is
 * not a wrapper.
 */
private fun Context.activity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
