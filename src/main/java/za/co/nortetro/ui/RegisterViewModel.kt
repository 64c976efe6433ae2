/*
 * Holds the state for a register app's screens: the current form draft, the screen route,
 * messages, field errors and the busy flag, all as Compose state. Repository flows become
 * StateFlows that start at once, so record lookups can read `.value` directly. Each draft change
 * goes through `update`, then `persist`, which writes the JSON to the SavedStateHandle and queues
 * it for a background writer to put into an AtomicFile. On start, `restoreForm` rebuilds the draft
 * from those two places. Saves, closes and settings writes run on the IO dispatcher while `busy`
 * blocks further edits, and failures come back as keyed errors.
 */
package za.co.nortetro.ui

import android.app.Application
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import za.co.nortetro.data.RegisterRepository
import za.co.nortetro.domain.AppSettings
import za.co.nortetro.domain.CompanyProfile
import za.co.nortetro.domain.ForemanProfile
import za.co.nortetro.domain.KeyData
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.PhotoKind
import za.co.nortetro.domain.PhotoRef
import za.co.nortetro.domain.RecordDraft
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RecordRevision
import za.co.nortetro.domain.RegisterRecord
import za.co.nortetro.domain.Validation
import za.co.nortetro.domain.ValidationException
import za.co.nortetro.domain.VisitData

/**
 * The draft file defaults to drafts/current.json under the app's files directory; its parent
 * folder is created in the first init block before the AtomicFile wraps it.
 */
class RegisterViewModel(
    application: Application,
    private val handle: SavedStateHandle,
    val repository: RegisterRepository,
    private val draftStorage: File = File(application.filesDir, "drafts/current.json")
) : AndroidViewModel(application) {

    var loadError by mutableStateOf<String?>(null); private set

    /**
     * `catch` only sees failures from the upstream flow. It records the message, emits the
     * fallback so the StateFlow still has a value, and the flow then completes, so later
     * repository changes stop arriving.
     */
    private fun <T> Flow<T>.preserveOnReadError(fallback: T): Flow<T> = catch {
        loadError = "The saved register could not be opened. Keep this app installed and contact support. Do not clear its app data."
        emit(fallback)
    }

    /**
     * Eager sharing starts collection as soon as the view model is built, so `original()` and
     * `preview` can read `.value` without a subscriber on screen.
     */
    val records = repository.records.preserveOnReadError(emptyList()).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val companies = repository.companies.preserveOnReadError(emptyList()).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val foremen = repository.foremen.preserveOnReadError(emptyList()).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val officers = repository.officers.preserveOnReadError(emptyList()).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val settings = repository.settings.preserveOnReadError(AppSettings()).stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())
    /**
     * `encodeDefaults` writes every field of the draft, and `ignoreUnknownKeys` lets a draft
     * holding keys this FormState lacks still decode.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }
    init { draftStorage.parentFile?.mkdirs() }
    private val atomicDraftFile = AtomicFile(draftStorage)

    // Conflated: only the latest form snapshot needs to reach disk.
    private val draftWrites = Channel<String>(Channel.CONFLATED)

    /**
     * `message` and `json` are declared before `form`, and `atomicDraftFile` is set up before it
     * too. Kotlin runs initializers in declaration order, so a message set inside `restoreForm` is
     * not reset to null afterwards.
     */
    var message by mutableStateOf<String?>(null); internal set
    var busy by mutableStateOf(false); internal set
    var errors by mutableStateOf<Map<String, String>>(emptyMap()); internal set
    /**
     * The initial value comes from the saved-state entry or the draft file, read once when the
     * view model is built.
     */
    var form by mutableStateOf(restoreForm()); private set

    // Camera and review screens are not restored after process death.
    var route by mutableStateOf(
        handle.get<String>("route").takeIf { value -> value != "camera" && value != "review" } ?: "home"
    ); private set
    var captureKind by mutableStateOf(PhotoKind.PORTRAIT); private set
    var pendingShare by mutableStateOf<ShareRequest?>(null); internal set
    var pendingEdit by mutableStateOf<RegisterRecord?>(null); private set
    var revisions by mutableStateOf<List<RecordRevision>>(emptyList()); private set
    var historicalRecord by mutableStateOf<RegisterRecord?>(null); private set
    var historyLoading by mutableStateOf(false); private set
    /**
     * Holds the automatic foreman lookup started by `selectCompany`. Each manual company or
     * foreman change cancels it, so a late result cannot overwrite the user's choice.
     */
    internal var companyLookupJob: Job? = null
        private set

    /**
     * The SavedStateHandle copy wins over the file. If neither exists, the literal "null" decodes
     * to a null form. Any read or parse failure is caught, reported through `message`, and yields
     * no draft.
     */
    private fun restoreForm(): FormState? = try {
        val raw = handle.get<String>("form") ?: draftStorage.takeIf { file -> file.exists() }?.let { file ->
            atomicDraftFile.openRead().bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        } ?: "null"
        json.decodeFromString(FormState.serializer().nullable, raw)
    } catch (_: Throwable) {
        message = "A draft could not be restored. Saved records remain available."
        null
    }

    init {
        // Runs until viewModelScope is cancelled. Because the channel is conflated, a burst of
        // edits may produce a single write of the newest JSON.
        viewModelScope.launch(Dispatchers.IO) {
            for (raw in draftWrites) {
                var stream: FileOutputStream? = null
                try {
                    // AtomicFile writes to a new file and commits only in finishWrite. failWrite
                    // discards a partial write, so the previous draft on disk stays readable.
                    stream = atomicDraftFile.startWrite()
                    stream.write(raw.toByteArray(Charsets.UTF_8))
                    atomicDraftFile.finishWrite(stream)
                } catch (_: Exception) {
                    stream?.let(atomicDraftFile::failWrite)
                    // Compose state is updated on the main dispatcher, not on the IO writer
                    // thread.
                    withContext(Dispatchers.Main) {
                        message = "A form autosave failed. Keep the app open until storage is available."
                    }
                }
            }
        }
        // A restored "form" route with no restorable draft would show an empty form, so the user
        // is sent home.
        if (route == "form" && form == null) go("home")
    }

    private fun persist() {
        // A null form encodes as "null", so clearing the draft also clears both stored copies.
        val raw = json.encodeToString(FormState.serializer().nullable, form)
        handle["form"] = raw
        // trySend never suspends on a conflated channel; it replaces any snapshot not yet written.
        draftWrites.trySend(raw)
    }

    fun go(destination: String) {
        // Navigating always clears field errors; `goPreservingErrors` exists for the failure paths
        // that must keep them.
        route = destination; handle["route"] = destination; errors = emptyMap()
    }

    fun consumeMessage() {
        message = null
    }

    fun notify(text: String) {
        message = text
    }

    private fun stopCompanyLookup() {
        companyLookupJob?.cancel()
        companyLookupJob = null
    }

    fun newRecord(kind: RecordKind) {
        if (busy) return notify("Wait for the current save to finish.")
        stopCompanyLookup()
        // Each new draft gets a random id. Photos and lookups tagged with an older id are later
        // rejected by comparing against it.
        form = FormState(RecordDraft(UUID.randomUUID().toString(), kind))
        persist(); go("form")
    }

    fun resumeDraft() {
        if (form != null) go("form")
    }

    fun discardDraft() {
        if (busy) return notify("Wait for the current save to finish.")
        stopCompanyLookup()
        form = null; persist(); go("home")
    }

    /**
     * Ignored while a save runs. With no form the transform is skipped, yet errors are still
     * cleared and the null state is persisted.
     */
    fun update(transform: (FormState) -> FormState) {
        if (busy) return
        form = form?.let(transform)
        errors = emptyMap()
        persist()
    }

    fun updateVisit(transform: (VisitData) -> VisitData) =
        update { value -> value.copy(draft = value.draft.copy(visit = transform(value.draft.visit))) }

    fun updateKey(transform: (KeyData) -> KeyData) =
        update { value -> value.copy(draft = value.draft.copy(key = transform(value.draft.key))) }

    fun clearForeman() {
        stopCompanyLookup()
        applyClearForeman()
    }

    /**
     * Clears the foreman and both photos. When editing a saved record, the change is flagged as an
     * identity change, and once set the flag stays set.
     */
    private fun applyClearForeman() = update { value ->
        value.copy(
            draft = value.draft.copy(
                visit = value.draft.visit.copy(
                    foremanId = null,
                    foremanName = "",
                    foremanPhone = "",
                    portrait = null,
                    document = null
                )
            ),
            identityChanged = value.identityChanged || value.editId != null
        )
    }

    fun typeCompany(value: String) {
        stopCompanyLookup()
        applyCompanyText(value)
    }

    private fun applyCompanyText(value: String) = update { state ->
        val visit = state.draft.visit
        // Only a new draft linked to a profile is unlinked. For example, a draft linked to company
        // id 7 with name "Site Co" becomes unlinked, with phone, foreman and photos cleared, when
        // the text changes to "Site Co." In an edit, only the name changes.
        val changedManualName = state.editId == null && visit.companyId != null && value != visit.companyName
        if (changedManualName) {
            state.copy(
                draft = state.draft.copy(
                    visit = visit.copy(
                        companyId = null,
                        companyName = value,
                        companyPhone = "",
                        foremanId = null,
                        foremanName = "",
                        foremanPhone = "",
                        portrait = null,
                        document = null
                    )
                )
            )
        } else {
            state.copy(draft = state.draft.copy(visit = visit.copy(companyName = value)))
        }
    }

    fun selectCompany(profile: CompanyProfile) {
        if (busy) return
        // The draft id is captured so the lookup result can be matched to the form that asked for
        // it.
        val token = form?.draft?.id ?: return
        stopCompanyLookup()
        updateVisit {
            it.copy(
                companyId = profile.id,
                companyName = profile.name,
                companyPhone = profile.phone,
                foremanId = null,
                foremanName = "",
                foremanPhone = "",
                portrait = null,
                document = null
            )
        }
        companyLookupJob = viewModelScope.launch {
            try {
                val foreman = withContext(Dispatchers.IO) { lastForeman(profile) }
                // The foreman is applied only if the same draft is still open, the same company is
                // still selected, no foreman name has been entered since, and the lookup found
                // one.
                if (
                    form?.draft?.id == token &&
                    form?.draft?.visit?.companyId == profile.id &&
                    form?.draft?.visit?.foremanName.isNullOrBlank() &&
                    foreman != null
                ) {
                    applyForeman(foreman)
                }
            } catch (cancelled: CancellationException) {
                // Cancellation from `stopCompanyLookup` is rethrown so it ends the coroutine
                // without showing the failure message.
                throw cancelled
            } catch (_: Exception) {
                message = "Company selected. Choose the foreman below."
            }
        }
    }

    fun selectForeman(profile: ForemanProfile) {
        stopCompanyLookup()
        applyForeman(profile)
    }

    /**
     * Takes the profile's stored document but clears the portrait, so a fresh portrait must be
     * captured for this record.
     */
    private fun applyForeman(profile: ForemanProfile) = update {
        val visit = it.draft.visit
        it.copy(
            draft = it.draft.copy(
                visit = visit.copy(
                    foremanId = profile.id,
                    foremanName = profile.name,
                    foremanPhone = profile.phone,
                    portrait = null,
                    document = profile.document
                )
            ),
            identityChanged = it.identityChanged || it.editId != null && visit.foremanId != profile.id
        )
    }

    fun typeForeman(value: String) {
        stopCompanyLookup()
        applyForemanText(value)
    }

    private fun applyForemanText(value: String) = update {
        val visit = it.draft.visit
        // Same unlinking rule as the company text: typing over a linked foreman in a new draft
        // drops its id, phone and photos.
        if (it.editId == null && visit.foremanId != null && value != visit.foremanName) {
            it.copy(
                draft = it.draft.copy(
                    visit = visit.copy(
                        foremanId = null,
                        foremanName = value,
                        foremanPhone = "",
                        portrait = null,
                        document = null
                    )
                )
            )
        } else {
            it.copy(draft = it.draft.copy(visit = visit.copy(foremanName = value)))
        }
    }

    fun capture(kind: PhotoKind) {
        if (busy) return
        captureKind = kind; go("camera")
    }

    fun acceptPhoto(photo: PhotoRef) {
        // A photo tagged with another draft id is rejected. This happens, for example, when the
        // draft was discarded or replaced while the camera was open.
        if (photo.draftId != form?.draft?.id) {
            notify("The photo belongs to an earlier form. Take a new photo.")
            go("form")
            return
        }
        when (photo.kind) {
            PhotoKind.PORTRAIT -> updateVisit { it.copy(portrait = photo) }
            PhotoKind.DOCUMENT -> updateVisit { it.copy(document = photo) }
            PhotoKind.KEY -> updateKey { it.copy(photo = photo) }
        }
        go("form")
    }

    /**
     * With a draft already open, the edit waits in `pendingEdit` until `discardDraftAndEdit` or
     * `cancelEditRequest` resolves it.
     */
    fun edit(record: RegisterRecord) {
        if (busy) return notify("Wait for the current save to finish.")
        if (form != null) {
            pendingEdit = record
        } else replaceWithEdit(record)
    }

    fun cancelEditRequest() {
        pendingEdit = null
    }

    fun discardDraftAndEdit() {
        if (busy) return
        val target = pendingEdit ?: return
        pendingEdit = null
        replaceWithEdit(target)
    }

    private fun replaceWithEdit(record: RegisterRecord) {
        stopCompanyLookup()
        // The edit draft gets a new random id while `editId` keeps the record's id.
        // `expectedVersion` carries the version the edit was based on, and `crewText` is "1" when
        // the record has no visit or crew count.
        form = FormState(
            draft = RecordDraft(
                id = UUID.randomUUID().toString(),
                kind = record.kind,
                visit = record.visit ?: VisitData(),
                key = record.key ?: KeyData(),
                officer = record.openingOfficer,
                closingOfficer = record.closingOfficer
            ),
            editId = record.id,
            expectedVersion = record.version,
            crewText = (record.visit?.crewCount ?: 1).toString()
        )
        persist(); go("form")
    }

    /**
     * Returns null while records are still loading or once the record is no longer in the list.
     */
    fun original(): RegisterRecord? = form?.editId?.let { id ->
        records.value.firstOrNull { it.id == id }
    }

    fun proposed(): RegisterRecord? {
        val current = original() ?: return null
        val draft = form?.draft ?: return null
        // Only the section matching the record's kind is carried over; the other is nulled.
        return current.copy(
            openingOfficer = draft.officer,
            closingOfficer = draft.closingOfficer,
            visit = if (current.kind == RecordKind.CONTRACTOR) draft.visit else null,
            key = if (current.kind == RecordKind.KEY) draft.key else null
        )
    }

    fun reviewEdit() {
        val state = form ?: return
        val result = buildMap {
            if (state.editor.companyNumber.isBlank()) put("editor.companyNumber", "Enter the editing officer's company number")
            if (state.editor.fullName.isBlank()) put("editor.fullName", "Enter the editing officer's full name")
            if (state.reason.isBlank()) put("reason", "Explain why this record needs correcting")
            val before = original()?.let(::recordFields)
            val after = proposed()?.let(::recordFields)
            // `buildMap` is inline, so this `return` leaves `reviewEdit` itself. Errors collected
            // so far are dropped, `errors` is left unchanged, and the screen stays put.
            if (before == null || after == null) return notify("The saved record is still loading. Try again.")
            // Compares the field values of the saved record with the proposed one, so an edit that
            // changes nothing cannot reach review.
            if (changedFields(before, after).isEmpty()) put("form", "No changes to save")
        }
        errors = result
        if (result.isEmpty()) go("review")
    }

    fun save() {
        // The form is captured before launching, so the save uses the state as it was at the tap.
        val state = form ?: return
        if (busy) return
        busy = true
        errors = emptyMap()
        viewModelScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) { saveFormState(state) }
                // The draft is cleared only if it is still the one that was saved.
                if (form?.draft?.id == state.draft.id) {
                    form = null
                    persist()
                }
                go("detail:${saved.id}")
                message = if (state.editId == null) "Record saved on this phone" else "Correction saved with permanent change history"
                // A share is offered only for new records, not for corrections.
                if (state.editId == null) pendingShare = ShareRequest(record = saved)
            } catch (failure: ValidationException) {
                errors = failure.errors
                message = "The record was not saved. Check the marked fields."
                // `go` would clear the errors just set, so the route changes without touching
                // them.
                goPreservingErrors("form")
            } catch (failure: Exception) {
                errors = mapOf("form" to (failure.message ?: "Could not save. Check storage and try again. Your form is preserved."))
                goPreservingErrors("form")
            } finally {
                busy = false
            }
        }
    }

    private fun goPreservingErrors(destination: String) {
        route = destination; handle["route"] = destination
    }

    /**
     * `onSuccess` runs only after the close finishes without an exception. Field errors from
     * validation replace the generic message.
     */
    fun close(record: RegisterRecord, officer: Officer, onSuccess: () -> Unit) {
        if (busy) return
        busy = true
        errors = emptyMap()
        viewModelScope.launch {
            try {
                closeRecordOnIo(record, officer)
                onSuccess()
            } catch (failure: ValidationException) {
                errors = failure.errors
            } catch (_: Exception) {
                errors = mapOf("form" to "Could not close the record. Try again.")
            } finally {
                busy = false
            }
        }
    }

    fun share(record: RegisterRecord, photographs: Boolean = false) {
        // A request already waiting is kept; a second share is ignored until `consumeShare` clears
        // it.
        if (pendingShare == null) pendingShare = ShareRequest(record = record, photographs = photographs)
    }

    fun consumeShare() {
        pendingShare = null
    }

    fun openHistory(id: String) {
        go("history:$id")
        // Revisions from a previously opened history are cleared, and a load keeps its result only
        // while its own history is on screen, so a slower earlier load cannot replace it.
        revisions = emptyList()
        historyLoading = true
        viewModelScope.launch {
            try {
                // The route check below uses the id captured by this call, not whatever history is
                // open later.
                val loaded = withContext(Dispatchers.IO) { loadHistory(id) }
                if (route == "history:$id") revisions = loaded
            } catch (_: Exception) {
                notify("Could not load change history. Please try again.")
            } finally {
                if (route == "history:$id") historyLoading = false
            }
        }
    }

    fun showHistorical(record: RegisterRecord) {
        // The record is kept in `historicalRecord` for the snapshot screen to read.
        historicalRecord = record; go("snapshot")
    }
    fun saveSettings(value: AppSettings, onSuccess: () -> Unit) {
        if (busy) return
        busy = true
        errors = emptyMap()
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { repository.saveSettings(value) }
                message = "Settings saved"
                onSuccess()
            } catch (failure: ValidationException) {
                errors = failure.errors
            } catch (_: Exception) {
                // The generic failure is keyed to "siteName" so it shows beside a settings field.
                errors = mapOf("siteName" to "Could not save settings. Check free storage and try again.")
            } finally {
                busy = false
            }
        }
    }
    fun saveOfficer(officer: Officer, onSuccess: () -> Unit) {
        if (busy) return
        busy = true
        errors = emptyMap()
        viewModelScope.launch {
            try {
                // Validation failures surface as field errors. Other failures use the "form" key,
                // and `onSuccess` is skipped in both cases.
                withContext(Dispatchers.IO) { repository.saveOfficer(officer) }
                message = "Officer saved"
                onSuccess()
            } catch (failure: ValidationException) { errors = failure.errors } catch (_: Exception) { errors = mapOf("form" to "Could not save officer. Try again.") } finally { busy = false }
        }
    }

    /** Books the record off (or the key back in) at the device time, then offers its report. */
    fun confirmClose(record: RegisterRecord, companyNumber: String, fullName: String, onSuccess: () -> Unit) {
        // `busy` is set before launching, so a second tap during the close returns at this guard.
        if (busy) return
        busy = true
        errors = emptyMap()
        viewModelScope.launch { closeAndReport(record, Officer(companyNumber, fullName), onSuccess) }
    }

    fun clearError() {
        errors = emptyMap()
    }

    /** The unsaved new record as it would be saved, once its draft passes validation. */
    val preview: RegisterRecord?
        get() {
            // Only new drafts have a preview; edits return null.
            val state = form?.takeIf { it.editId == null } ?: return null
            // A draft that fails validation yields null instead of propagating the exception.
            if (runCatching { Validation.validateDraft(state.draft) }.isFailure) return null
            val draft = state.draft
            return RegisterRecord(
                id = draft.id,
                kind = draft.kind,
                siteName = settings.value.siteName,
                openedAt = System.currentTimeMillis(),
                openingOfficer = draft.officer,
                visit = draft.visit.takeIf { draft.kind == RecordKind.CONTRACTOR },
                key = draft.key.takeIf { draft.kind == RecordKind.KEY },
            )
        }

    /**
     * Goes through `share`, so it does nothing while another share is still pending.
     */
    fun exportPreviewPdf(record: RegisterRecord) = share(record)
}
