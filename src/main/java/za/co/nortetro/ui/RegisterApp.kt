/*
 * Draws the whole register app from one route string held by RegisterViewModel. The route picks
 * the title, the top bar actions and the screen that fills the Scaffold, while the camera is drawn
 * full screen outside it. Back navigation, from the system gesture or the arrow, goes through
 * goBack, which steps up one level and is blocked while vm.busy is set. Snackbar messages and
 * share requests run as LaunchedEffects keyed on view model fields, and each is consumed on the
 * view model once handled. Confirm dialogs for leaving the form, replacing a draft and editing
 * over a draft are drawn over any route.
 */
package za.co.nortetro.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import za.co.nortetro.domain.AppSettings
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RegisterRecord
import za.co.nortetro.media.CaptureScreen
import za.co.nortetro.media.ShareReports

// The route-driven register screen: back handling, snackbars,
// share hand-off, the title, the route content and the confirm dialogs.
private const val HOME_ROUTE = "home"

/**
 * Routes are compared as plain strings. The detail and history routes are built by appending a
 * record id to a prefix, and the camera, form, review and snapshot routes appear as literals.
 */
private const val CONTRACTOR_ROUTE = "contractors"

private const val KEY_ROUTE = "keys"

private const val SETTINGS_ROUTE = "settings"

/**
 * A detail route is this prefix followed by the record id, for example "detail:42". The id is read
 * back with substringAfter(':'), which takes everything after the first colon.
 */
private const val RECORD_ROUTE_PREFIX = "detail:"

/**
 * History routes carry the same id as the detail route they came from, so going back from
 * "history:42" rebuilds "detail:42".
 */
private const val HISTORY_ROUTE_PREFIX = "history:"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegisterApp(vm: RegisterViewModel) {
    // Each collected flow recomposes the screen when it emits. The records feed the lists,
    // goBack's kind lookup and the detail lookup.
    val records by vm.records.collectAsState()
    val settings by vm.settings.collectAsState()
    val officers by vm.officers.collectAsState()
    val context = LocalContext.current
    val snack = remember { SnackbarHostState() }
    // This uses plain remember, not rememberSaveable, so the leave-form flag and the pending new
    // kind are lost if the activity is recreated.
    var leaveForm by remember { mutableStateOf(false) }
    // The MutableState object is kept, not only a delegate, so startRegistration can set it from
    // the list callbacks. newKind below reads and writes the same state, and a non-null value
    // shows the discard-draft dialog.
    val newKindState = remember { mutableStateOf<RecordKind?>(null) }
    var newKind by newKindState
    val route = vm.route

    // Used by both the system back gesture and the top bar arrow. While a save runs it only shows
    // a snackbar. Otherwise camera and review return to the form, and the form asks before
    // leaving. A detail page returns to its record kind's list, history returns to its detail
    // page, and a snapshot returns to vm.historicalRecord's history.
    fun goBack() {
        if (vm.busy) vm.notify("Wait for the current save to finish.")
        else when {
            route == "camera" -> vm.go("form")
            route == "review" -> vm.go("form")
            route == "form" -> leaveForm = true
            route.startsWith(RECORD_ROUTE_PREFIX) -> {
                // If the record is no longer loaded, kind is null and the contractors list is
                // chosen.
                val record = records.firstOrNull { it.id == route.substringAfter(':') }
                vm.go(if (record?.kind == RecordKind.KEY) KEY_ROUTE else CONTRACTOR_ROUTE)
            }
            route.startsWith(HISTORY_ROUTE_PREFIX) -> {
                vm.go("$RECORD_ROUTE_PREFIX${route.substringAfter(':')}")
            }
            // With no historical record, the route becomes the bare prefix "history:", which still
            // matches the history branch.
            route == "snapshot" -> vm.go("$HISTORY_ROUTE_PREFIX${vm.historicalRecord?.id ?: ""}")
            else -> vm.go(HOME_ROUTE)
        }
    }

    // Asks before replacing an unsaved draft with a new record.
    fun start(kind: RecordKind) {
        if (vm.form != null) newKind = kind
        else vm.newRecord(kind)
    }

    // The handler is disabled on home, so back there falls through to the default behaviour
    // instead of calling goBack.
    BackHandler(enabled = route != HOME_ROUTE, onBack = ::goBack)

    // The effect is keyed on the message text. showSnackbar suspends until the snackbar is
    // dismissed or times out, and only then is the message consumed. A different message restarts
    // the effect and cancels the snackbar being shown before its consume call.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            snack.showSnackbar(it)
            vm.consumeMessage()
        }
    }

    // The effect is keyed on the request token, so each new request runs once even for the same
    // record. Sharing needs an Activity, which is found by walking the context's wrappers.
    LaunchedEffect(vm.pendingShare?.token) {
        vm.pendingShare?.let { request ->
            val activity = context.activity()
            if (activity == null) {
                vm.notify("Record saved. Open it and choose Share again.")
                return@let
            }
            try {
                try {
                    val share = ShareReports(context)
                    if (request.photographs) share.sharePhotos(activity, request.record)
                    else {
                        // PDF rendering runs on the IO dispatcher. The share sheet then opens with
                        // the resulting file back in the effect's own context.
                        val file = withContext(Dispatchers.IO) { share.pdf(request.record) }
                        share.sharePdf(activity, file)
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    vm.notify("The record is saved. Sharing could not open; check storage and use Share again.")
                }
            } finally {
                // A share cancelled with the screen stays pending, so the recreated screen shares it.
                if (isActive) vm.consumeShare()
            }
        }
    }

    // Any route not matched here, which includes every detail: route, is titled "Record detail".
    val title = when {
        route == HOME_ROUTE -> "Site Register"
        route == CONTRACTOR_ROUTE -> "Contractors"
        route == KEY_ROUTE -> "Keys"
        route == SETTINGS_ROUTE -> "Settings"
        // A non-null editId means an existing record is being corrected. Otherwise the draft's
        // kind picks between the key and contractor titles.
        route == "form" ->
            if (vm.form?.editId != null) "Edit Record"
            else if (vm.form?.draft?.kind == RecordKind.KEY) "Issue Key"
            else "Book Contractor On"
        route == "review" -> "Review correction"
        route.startsWith(HISTORY_ROUTE_PREFIX) -> "Change History"
        route == "snapshot" -> "Historical snapshot"
        else -> "Record detail"
    }

    // With no open form, the camera route draws nothing. The camera's close callback and goBack
    // both return to the form route.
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
                            // The arrow is disabled while busy, which matches goBack's own busy
                            // check.
                            IconButton(onClick = ::goBack, enabled = !vm.busy) {
                                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                            }
                        }
                    },
                    actions = {
                        if (route == "form" && vm.form?.editId == null) {
                            // These actions show only on a new record's form, never when editing.
                            // The PDF preview is offered only for contractor drafts, and only once
                            // vm.preview is non-null.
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
                // A load error replaces every route's content. return@Scaffold ends the content
                // lambda so the when below is skipped, while the top bar and snackbars stay.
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
                        form = vm.form,
                        onContractors = { vm.go(CONTRACTOR_ROUTE) },
                        onKeys = { vm.go(KEY_ROUTE) },
                        onSettings = { vm.go(SETTINGS_ROUTE) },
                        onResume = vm::resumeDraft,
                    )
                    // New-record taps go through startRegistration, which checks busy and an open
                    // draft before calling newRecord.
                    CONTRACTOR_ROUTE -> RegisterList(
                        RecordKind.CONTRACTOR,
                        records,
                        settings.pageSize,
                        { startRegistration(vm, newKindState, RecordKind.CONTRACTOR) },
                        { vm.go("$RECORD_ROUTE_PREFIX${it.id}") },
                    )
                    KEY_ROUTE -> RegisterList(
                        RecordKind.KEY,
                        records,
                        settings.pageSize,
                        { startRegistration(vm, newKindState, RecordKind.KEY) },
                        { vm.go("$RECORD_ROUTE_PREFIX${it.id}") },
                    )
                    SETTINGS_ROUTE -> SettingsScreen(vm, settings, officers)
                    "form" -> CompositionLocalProvider(LocalInputsEnabled provides !vm.busy) {
                        // LocalInputsEnabled is false while a save runs, for any form inputs that
                        // read it.
                        RecordForm(vm, settings, officers)
                    }
                    "review" -> ReviewScreen(vm)
                    else -> when {
                        route.startsWith(RECORD_ROUTE_PREFIX) -> {
                            // This is the same lookup as goBack. The id after the prefix must
                            // match a loaded record, or a missing-record message is shown.
                            val record = records.firstOrNull { it.id == route.substringAfter(':') }
                            if (record != null) DetailScreen(record, vm, officers)
                            else Page { item { Text("This record is missing or could not be opened.") } }
                        }
                        route.startsWith(HISTORY_ROUTE_PREFIX) -> HistoryScreen(vm)
                        // With no historical record loaded, nothing is drawn under the bar.
                        route == "snapshot" -> vm.historicalRecord?.let {
                            DetailScreen(it, vm, officers, true)
                        }
                    }
                }
            }
        }
    }

    // The dialogs below sit outside the camera and Scaffold branches, so they compose over
    // whichever route is showing. This one stays while vm.pendingEdit is set, until its actions or
    // dismissal go back through the view model.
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
                TextButton(onClick = vm::discardDraftAndEdit) {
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

    // Only goBack on the form route sets leaveForm. Keeping the draft leaves vm.form set, so home
    // offers to resume it, while deleting goes through discardDraft.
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

    // The kind is captured as pending and newKind is cleared before newRecord runs, so the dialog
    // closes on either choice.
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
 * Follows baseContext links until an Activity is found. A chain that ends at a context that is not
 * a ContextWrapper gives null, which the share effect reports with a snackbar.
 */
private fun Context.activity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

// Starts a new record, or asks first when a form is already open.
private fun startRegistration(
    vm: RegisterViewModel,
    newKind: MutableState<RecordKind?>,
    kind: RecordKind,
) {
    // The busy check comes before the draft check, so no discard dialog opens during a save.
    if (vm.busy) {
        vm.notify("Wait for the current save to finish.")
    } else if (vm.form != null) {
        // Setting the shared state shows RegisterApp's discard-draft dialog instead of replacing
        // the draft.
        newKind.value = kind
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
    // The setup prompt shows only while the site name is blank, and the resume card only while a
    // form is held.
    Page {
        item { SiteHeader(settings, onSettings) }
        if (settings.siteName.isBlank()) item { SetupPrompt(onSettings) }
        item { ContractorsModule(records, onContractors) }
        item { KeysModule(records, onKeys) }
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
    // The 124 dp minimum height keeps each module button a large tap target whatever its text
    // length.
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 124.dp),
        shape = MaterialTheme.shapes.large,
        contentPadding = PaddingValues(24.dp),
    ) {
        // The icons are decorative with a null contentDescription, since the title text names the
        // module.
        Icon(icon, contentDescription = null, modifier = Modifier.size(36.dp))
        Spacer(Modifier.width(20.dp))
        // The weighted column takes the spare width, which pushes the chevron to the far end.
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

/** The register of one record kind as a searchable, paged list. */
@Composable
fun RegisterList(
    kind: RecordKind,
    records: List<RegisterRecord>,
    pageSize: Int,
    onNew: () -> Unit,
    onOpen: (RegisterRecord) -> Unit,
) {
    // Query, filter and page are saved per kind, so the contractors and keys lists keep separate
    // search states across recreation.
    var query by rememberSaveable(kind) { mutableStateOf("") }
    var active by rememberSaveable(kind) { mutableStateOf(false) }
    val page = rememberSaveable(kind) { mutableIntStateOf(0) }

    // Filtering reruns only when the records, kind, query or active flag change.
    val found = remember(records, kind, query, active) {
        queryRecords(records, kind, query, active)
    }
    // This is ceiling division with a floor of one page. For example, 25 results at 10 per page
    // give (25 + 9) / 10 = 3 pages, and 0 results give 1, so the clamp below always has a valid
    // range.
    val total = maxOf(1, (found.size + pageSize - 1) / pageSize)
    // The saved page can outlive the results, so it is clamped. For example, a stored page 4 with
    // 3 pages shows page 2, the last one counting from zero.
    val currentPage = page.intValue.coerceIn(0, total - 1)
    val pageRecords = pageOf(found, currentPage, pageSize)

    Page {
        item {
            RegisterListHeader(kind, onNew)
        }

        item {
            // Query and toggle changes set the page back to the first one.
            RegisterListSearch(active, query, kind) { query = it; page.intValue = 0 }
        }

        item {
            RegisterListFilter(kind, active) { active = it }
        }

        item {
            RegisterListOrder(query, kind) { query = it; page.intValue = 0 }
        }

        item {
            RegisterListToggle(active, kind) { active = it; page.intValue = 0 }
        }

        if (pageRecords.isEmpty()) {
            item {
                RegisterListEmpty(kind, query, active)
            }
        }

        // Rows are keyed by record id, so ids must be unique among the page's records.
        items(pageRecords.size, key = { pageRecords[it].id }) {
            RegisterListRow(pageRecords, it, onOpen, kind)
        }

        // The pager receives the page state itself and writes the chosen page into it.
        if (found.isNotEmpty()) {
            item {
                RegisterListPager(found, currentPage, total, page)
            }
        }
    }
}

// Settings page
@Composable
private fun SettingsScreen(vm: RegisterViewModel, settings: AppSettings, officers: List<Officer>) {
    val context = LocalContext.current
    // The site and row-count inputs are keyed on the saved values, so they reset when the saved
    // settings change. The officer number and name inputs start empty.
    val site = rememberSaveable(settings.siteName) { mutableStateOf(settings.siteName) }
    val rows = rememberSaveable(settings.pageSize) { mutableIntStateOf(settings.pageSize) }
    val number = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf("") }
    // Storage usage is measured on the IO dispatcher and reads zero until that finishes.
    val usage = produceState(0L to 0L) { value = withContext(Dispatchers.IO) { storageUsage(context) } }
    Page {
        // Each piece of state is passed down as its holder, so the list items can read and write
        // it directly.
        settingsPage(officers, site, vm, rows, number, name, usage, context)
    }
}

/* ---------------- Detail / close-out ---------------- */

@Composable
private fun DetailScreen(record: RegisterRecord, vm: RegisterViewModel, officers: List<Officer>, historical: Boolean = false) {
    val context = LocalContext.current
    // These are keyed by record id, so opening another record starts with the dialog closed and
    // the receiver fields empty.
    val closing = rememberSaveable(record.id) { mutableStateOf(false) }
    var receiverNumber by rememberSaveable(record.id) { mutableStateOf("") }
    var receiverName by rememberSaveable(record.id) { mutableStateOf("") }

    // The closing flag is passed into the page list as well as being read here for the dialog.
    Page { detailPage(historical, record, closing, vm, context) }

    // The dialog closes only through onSuccess, Cancel or dismissal. A failed confirm leaves it
    // open with receiverNumber and receiverName intact and the errors shown inside.
    if (closing.value) {
        // Outside taps and back close the dialog only when no save is running. Confirm shows a
        // spinner in place of its label while busy.
        AlertDialog(
            onDismissRequest = { if (!vm.busy) closing.value = false },
            confirmButton = {
                Button(
                    onClick = {
                        vm.confirmClose(
                            record, receiverNumber, receiverName,
                            onSuccess = { closing.value = false }
                        )
                    },
                    enabled = !vm.busy
                ) { if (vm.busy) CircularProgressIndicator(Modifier.size(18.dp)) else Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { closing.value = false }, enabled = !vm.busy) { Text("Cancel") }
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
                    // Summarises what is being closed. A key shows its lock and recipient, and a
                    // visit shows company, foreman and vehicle, with "No vehicle" when noVehicle
                    // is true.
                    Text(
                        if (record.kind == RecordKind.KEY)
                            "${record.key?.lockDescription}\nIssued to ${record.key?.recipient}"
                        else
                            "${record.visit?.companyName}\nForeman: ${record.visit?.foremanName}\n" +
                                (if (record.visit?.noVehicle == true) "No vehicle"
                                 else record.visit?.vehicleRegistration)
                    )
                    // The receiver is held as two strings and rebuilt into an Officer on each
                    // recomposition. Edits are split back into number and name.
                    OfficerFields(
                        if (record.kind == RecordKind.KEY) "Received back by" else "Booked off by",
                        Officer(receiverNumber, receiverName),
                        onChange = { receiverNumber = it.companyNumber; receiverName = it.fullName },
                        officers = officers, errors = vm.errors
                    )
                    // Form-level errors may arrive under either key, and "form" is checked first.
                    ErrorNotice(vm.errors["form"] ?: vm.errors["_form"])
                    Text("The device time will be recorded when you confirm.",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }
}

// Lays out the settings page list: site and size inputs, the officers keyed by company number,
// number and name inputs, actions and storage info.
private fun LazyListScope.settingsPage(
  officers: List<Officer>,
  site: MutableState<String>,
  vm: RegisterViewModel,
  size: MutableIntState,
  number: MutableState<String>,
  name: MutableState<String>,
  storage: State<Pair<Long, Long>>,
  context: Context
) {
  // Items appear in a fixed order: site settings and their save action, then the officer roster
  // and its add inputs, then form errors, storage and the closing note.
  item { SettingsTitle() }
  item { SiteInput(site, vm) }
  item { SizeInput(size) }
  item { SaveSettingsAction(vm, site, size) }
  item { OfficersHeader() }
  if (officers.isEmpty()) {
    item {
      Muted("No officers loaded. Add your roster below.")
    }
  }
  // Lazy list keys must be unique, so each officer's company number must differ within the list.
  items(officers, key = { it.companyNumber }) { officer ->
    OfficerRow(officer, number, name)
  }
  item { OfficerNumberInput(number, vm) }
  item { OfficerNameInput(name, vm) }
  item { AddOfficerAction(vm, number, name) }
  item { SettingsFormError(vm) }
  item { StorageInfo(storage, context) }
  item { PermanenceNote() }
}

// --- Detail screen ---------------------------------------------------------

/**
 * Builds the detail page's list: header, status notices, actions, the visit or
 * key sections and the footers. Which items appear depends on the record and on
 * whether it is being viewed from history.
 */
private fun LazyListScope.detailPage(
    historical: Boolean,
    record: RegisterRecord,
    closing: MutableState<Boolean>,
    vm: RegisterViewModel,
    context: Context,
) {
    item { RecordHeader(record) }
    if (historical) item { HistoricalNotice(record) }

    // Closing is offered on a current, open record only — never while reading history.
    if (!historical && record.closedAt == null) {
        item { CloseSection(record, closing, vm) }
    }
    // History views drop every action, so only read-only content and footers remain.
    if (!historical) {
        item { ActionSection(record, vm) }
    }

    // Most recent edit, if there is one.
    val latestEdit = record.latestEdit
    if (latestEdit != null) item { LatestEditSection(record, latestEdit) }

    // A visit gives the contractor layout. Only when visit is null is the key section considered,
    // and a record with neither shows just the header, notices and footers.
    if (record.visit != null) {
        val visit = record.visit
        item { CompanyInfo(visit) }
        item { CompanyPhoneCall(visit, context, vm) }
        item { ForemanInfo(visit) }
        item { ForemanPhoneCall(visit, context, vm) }
        item { VehicleInfo(visit) }
        item { CrewInfo(visit) }
        item { WhereWorkingInfo(visit) }
        item { WorkInfo(visit) }
        item { ForemanPhoto(visit) }
        item { DocumentPhoto(visit) }
    } else {
        val key = record.key
        if (key != null) {
            item { KeyNumberInfo(key) }
            item { LockInfo(key) }
            item { RecipientInfo(key) }
            item { PurposeInfo(key) }
            item { KeyPhoto(key) }
        }
    }

    item { RecordFooter(record) }
    // A closed key record shows both the closed notice and the returner notice below it.
    if (record.closedAt != null) {
        item { ClosedNotice(record) }
    }
    // Closed key records get one more section.
    if (record.kind == RecordKind.KEY && record.closedAt != null) {
        item { ReturnerNotice() }
    }

    if (!historical) {
        item { ActionsFooter(vm, record) }
    }
}

/**
 * A labelled number with a button underneath that calls it through [onCall].
 */
@Composable
fun CallInfo(label: String, number: String, onCall: () -> Unit) {
    // The label doubles as button text, so the label "Foreman" gives "Call Foreman". The button
    // keeps at least 48 dp of height.
    Column {
        Info(label, number)
        OutlinedButton(
            onClick = onCall,
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Icon(Icons.Outlined.Call, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Call $label")
        }
    }
}

// --- History screen --------------------------------------------------------

/**
 * Lists the revisions held by [vm], with a loading state and an empty state.
 */
@Composable
private fun HistoryScreen(vm: RegisterViewModel) {
    // The builder is remembered per view model. It reads vm.historyLoading and vm.revisions when
    // it runs, not when it is remembered.
    val historyPage: LazyListScope.() -> Unit = remember(vm) {
        {
            item { HistoryIntro(current = false) }
            when {
                vm.historyLoading -> item { LoadingHistory() }
                vm.revisions.isEmpty() -> item { NoCorrections() }
            }
            // Revisions are keyed by number, which must be unique in the list, and they are listed
            // after whichever notice shows.
            items(vm.revisions, key = { it.number }, itemContent = { rev ->
                RevisionRow(rev, vm)
            })
        }
    }
    Page(historyPage)
}
