/*
 * Two composable screens draw on a lazy Page. RecordForm renders the draft held in vm.form,
 * showing either contractor-visit fields or key fields depending on the draft kind. ReviewScreen
 * lists the differences between vm.original() and vm.proposed() before a correction is saved. Both
 * screens read their state from the view model and show a placeholder page when nothing is open.
 * Suggestion lists are worked out during composition from the collected company, foreman and
 * record flows.
 */
package za.co.nortetro.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay
import za.co.nortetro.domain.AppSettings
import za.co.nortetro.domain.ForemanProfile
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.Validation

// ---------- Record form (new + edit) ----------

@Composable
fun RecordForm(vm: RegisterViewModel, settings: AppSettings, officers: List<Officer>) {
    val state = vm.form
    // With no open form, the screen shows NoOpenForm and returns early, so the code below can use
    // state.draft without null checks.
    if (state == null) {
        Page { item { NoOpenForm(vm) } }
        return
    }
    val draft = state.draft
    // A non-null editId marks an edit; this flag decides the header, the settings notice, the
    // suggestions and the extra officer and reason fields.
    val editing = state.editId != null
    val companies by vm.companies.collectAsState()
    val foremen by vm.foremen.collectAsState()
    val records by vm.records.collectAsState()
    // Current time, refreshed once a second
    val now by produceState(System.currentTimeMillis()) {
        // The loop ends only when produceState cancels its coroutine as the form leaves
        // composition; delay is the suspension point where that cancellation takes effect.
        while (true) {
            value = System.currentTimeMillis()
            delay(1000)
        }
    }

    Page({
        item { RecordFormHeader(editing, now) }

        // The missing-site-name notice appears only for new records, not edits.
        if (!editing && settings.siteName.isBlank()) {
            item { SettingsErrorNotice(vm).Content() }
        }

        if (draft.kind == RecordKind.CONTRACTOR) {
            val visit = draft.visit
            item { CompanyTitle() }

            item { CompanyNameField(visit, vm, editing) }

            // Company suggestions appear only for a new record whose company is not yet linked by
            // id and whose typed name is non-blank. Matching is a case-insensitive substring test
            // on the trimmed text, capped at six, so " acme" matches "Acme Plumbing".
            if (!editing && visit.companyId == null && visit.companyName.isNotBlank()) {
                val matches = companies.filter { it.name.contains(visit.companyName.trim(), true) }.take(6)
                if (matches.isNotEmpty()) {
                    item { CompanyMatches(matches, vm) }
                }
            }

            item { CompanyPhoneField(visit, vm) }

            item { ForemanTitle(visit) }

            item { ForemanNameField(visit, vm, editing) }

            if (visit.foremanId == null && visit.foremanName.isNotBlank()) {
                // Foremen already seen with this company are listed first
                val associated = records.mapNotNull { it.visit }
                    .filter { it.companyId == visit.companyId && visit.companyId != null }
                    .mapNotNull { it.foremanId }.toSet()
                // The associated set is empty when the visit has no companyId, since the filter
                // requires a non-null id, and ordering then falls back to name alone. Descending
                // on the boolean puts true first, so an associated "Ben" sorts before an
                // unassociated "Abe".
                val sorted = foremen.filter { it.name.contains(visit.foremanName.trim(), true) }
                    .sortedWith(compareByDescending<ForemanProfile> { it.id in associated }.thenBy { it.name })
                val matches = sorted.take(6)
                if (matches.isNotEmpty()) {
                    item { ForemanMatches(matches, vm) }
                }
            }

            item { ClearForemanButton(vm, editing) }
            if (state.identityChanged) item { ForemanChangedNotice() }

            item { ForemanPhoneField(visit, vm) }

            item { ForemanPhotoPanel(visit, vm, editing, state, draft) }

            item { DocumentPhotoPanel(visit, vm) }

            if (visit.document != null) item { SavedDocumentNote(visit, draft) }
            item { VehicleTitle() }

            item { with(NoVehicleItem(vm, visit)) { Content() } }

            // The registration field is hidden when the visit is marked as having no vehicle.
            if (!visit.noVehicle) item { with(VehicleRegistrationItem(visit, vm)) { Content() } }

            item { with(CrewCountItem(state, vm)) { Content() } }

            item { with(WhereWorkingItem(visit, vm)) { Content() } }

            item { with(WorkDescriptionItem(visit, vm)) { Content() } }
        } else {
            val key = draft.key
            item { KeyTitle() }
            item { KeyNumberEntry(key, vm).Content() }
            // A lock suggestion is offered only for a new key record with a key number typed and
            // no lock description yet.
            if (!editing && key.keyNumber.isNotBlank() && key.lockDescription.isBlank()) {
                val norm = Validation.normalizeKey(key.keyNumber)
                // The first record in list order whose normalized key number equals the typed one
                // supplies the suggestion.
                val suggestion = records.firstOrNull {
                    it.key?.keyNumber?.let { c -> Validation.normalizeKey(c) } == norm
                }?.key
                if (suggestion != null) {
                    item { LockSuggestion(suggestion, vm).Content() }
                }
            }

            item { LockDescriptionField(key, vm).Content() }

            item { KeyPhotoPanel(key, vm, editing, draft).Content() }

            item { IssuedToTitle() }
            item { RecipientField(key, vm).Content() }

            item { PurposeField(key, vm).Content() }
        }

        item { OfficerSection(draft, editing, vm, officers).Content() }

        // Closing-officer fields appear only on edits of records that already have a closing
        // officer.
        if (editing && draft.closingOfficer != null) {
            item { ClosingOfficerFields(draft, vm, officers) }
        }

        if (editing) {
            item { EditingOfficerFields(state, vm, officers) }
            item { CorrectionReasonField(state, vm) }
        }

        item { FormErrorNotice(vm) }

        item { SaveOrReviewButton(vm, editing, draft) }

        item { DraftNote(editing) }
    })
}

// ---------- Review of changed fields ----------

@Composable
fun ReviewScreen(vm: RegisterViewModel) {
    val original = vm.original()
    val proposed = vm.proposed()
    val state = vm.form
    // If any of the original, the proposed record or the form is missing, the screen shows a
    // placeholder and returns early.
    if (original == null || proposed == null || state == null) {
        Page { item { NoCorrectionToReview(vm) } }
        return
    }
    // Only the fields whose values differ between the two field lists are shown, each as a field,
    // before and after triple.
    val changes = changedFields(recordFields(original), recordFields(proposed))
    Page({
        item { ReviewHeader(original) }

        item { ChangedFieldsTitle() }
        changes.forEach { (field, before, after) ->
            item { ChangedField(field, before, after) }
        }

        item { ReviewEditor(state) }

        item { ReviewReason(state) }

        item { ReviewErrorNotice(vm) }

        item { SaveCorrectionButton(vm) }

        item { BackToFormButton(vm) }
    })
}
