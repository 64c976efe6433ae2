/*
 * Pieces of the record form and the correction review, each placed by a screen that owns the
 * FormState and RecordDraft. Text entry returns to the view model through typeCompany,
 * typeForeman, updateVisit or update, and each field reads its error from vm.errors under a fixed
 * key such as "companyName" or "editor.fullName". The editing flag switches the wording between a
 * new record and a correction. In a correction, SaveOrReviewButton leads to the review pieces,
 * whose SAVE CORRECTION button runs the save. Match lists offer saved companies and foremen that
 * fill their fields in one tap.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType
import za.co.nortetro.domain.CompanyProfile
import za.co.nortetro.domain.ForemanProfile
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.PhotoKind
import za.co.nortetro.domain.RecordDraft
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RegisterRecord
import za.co.nortetro.domain.VisitData

// ---------- Record form pieces ----------

@Composable
fun NoOpenForm(vm: RegisterViewModel) {
    // The fallback when there is no draft; it offers only the way back to the "home" route.
    Muted("No form is open.")
    PrimaryBtn("BACK TO HOME") { vm.go("home") }
}

@Composable
fun RecordFormHeader(editing: Boolean, now: Long) {
    Column {
        // editing picks the correction heading over the new-record one; the timestamp is whatever
        // now the caller passes.
        SectionHeader(if (editing) "Correct this record" else "New record")
        Muted(timeText(now))
    }
}

@Composable
fun CompanyTitle() = SectionTitle("Company")

@Composable
fun CompanyNameField(visit: VisitData, vm: RegisterViewModel, editing: Boolean) {
    // The company name goes through typeCompany rather than updateVisit, unlike the phone field
    // below.
    EntryField(
        "Company Name", visit.companyName, vm::typeCompany, vm.errors["companyName"],
        helper = if (editing) "Corrects the name on this record" else null,
        capitalizeWords = true,
    )
}

@Composable
fun CompanyMatches(matches: List<CompanyProfile>, vm: RegisterViewModel) {
    Column {
        // Each match hands its whole profile to selectCompany; the buttons obey only
        // LocalInputsEnabled.
        matches.forEach { company ->
            TextButton(onClick = { vm.selectCompany(company) }, enabled = LocalInputsEnabled.current) {
                Text("${company.name} · ${company.phone}")
            }
        }
    }
}

@Composable
fun CompanyPhoneField(visit: VisitData, vm: RegisterViewModel) {
    // The phone is copied straight into the visit through updateVisit and uses the phone keyboard.
    EntryField(
        "Company Phone", visit.companyPhone, { p -> vm.updateVisit { it.copy(companyPhone = p) } },
        vm.errors["companyPhone"], keyboardType = KeyboardType.Phone,
    )
}

@Composable
fun ForemanTitle(visit: VisitData) {
    Column {
        SectionTitle("Foreman")
        // The hint appears only when the visit carries a companyId.
        if (visit.companyId != null) Muted("Foremen seen with ${visit.companyName} are listed first.")
    }
}

@Composable
fun ForemanNameField(visit: VisitData, vm: RegisterViewModel, editing: Boolean) {
    // The helper text appears only in a correction, pointing to CHANGE FOREMAN.
    EntryField(
        "Foreman Full Name", visit.foremanName, vm::typeForeman, vm.errors["foremanName"],
        helper = if (editing) "To name another person, use CHANGE FOREMAN" else null,
        capitalizeWords = true,
    )
}

@Composable
fun ForemanMatches(matches: List<ForemanProfile>, vm: RegisterViewModel) {
    Column {
        matches.forEach { foreman ->
            TextButton(onClick = { vm.selectForeman(foreman) }, enabled = LocalInputsEnabled.current) {
                Text("${foreman.name} · ${foreman.phone}")
            }
        }
    }
}

@Composable
fun ClearForemanButton(vm: RegisterViewModel, editing: Boolean) {
    // Both modes call the same clearForeman; only the label differs.
    TextButton(onClick = vm::clearForeman, enabled = LocalInputsEnabled.current) {
        Text(if (editing) "CHANGE FOREMAN" else "CLEAR FOREMAN")
    }
}

@Composable
fun ForemanChangedNotice() =
    Notice("The foreman has changed: take a fresh photograph and select or capture the new foreman's document.")

@Composable
fun ForemanPhoneField(visit: VisitData, vm: RegisterViewModel) {
    EntryField(
        "Foreman Phone", visit.foremanPhone, { p -> vm.updateVisit { it.copy(foremanPhone = p) } },
        vm.errors["foremanPhone"], keyboardType = KeyboardType.Phone,
    )
}

@Composable
fun ForemanPhotoPanel(visit: VisitData, vm: RegisterViewModel, editing: Boolean, state: FormState, draft: RecordDraft) {
    // identityChanged switches the label to the new-foreman wording. In a correction, the photo
    // counts as selected only if its draftId matches this draft; for example, a portrait with
    // draftId "A" while the draft's id is "B" gets the saved-version caption. New records always
    // pass true.
    PhotoPanel(
        label = if (state.identityChanged) "Photograph of the New Foreman" else "Foreman Photograph",
        photo = visit.portrait,
        onCapture = { vm.capture(PhotoKind.PORTRAIT) },
        error = vm.errors["portrait"],
        selected = if (editing) visit.portrait?.draftId == draft.id else true,
    )
}

@Composable
fun DocumentPhotoPanel(visit: VisitData, vm: RegisterViewModel) {
    // No selected argument is passed, so the default true applies and this panel never shows the
    // saved-version tag.
    PhotoPanel(
        label = "ID Document Photograph",
        photo = visit.document,
        onCapture = { vm.capture(PhotoKind.DOCUMENT) },
        error = vm.errors["document"],
    )
}

@Composable
fun SavedDocumentNote(visit: VisitData, draft: RecordDraft) {
    // A document taken for another draft is the saved foreman's own.
    if (visit.document?.draftId != draft.id) Muted("Using the saved document of ${visit.foremanName}. Retake it if it has changed.")
}

@Composable
fun VehicleTitle() = SectionTitle("Vehicle")

@Composable
fun KeyTitle() = SectionTitle("Key")

@Composable
fun IssuedToTitle() = SectionTitle("Issued to")

@Composable
fun ClosingOfficerFields(draft: RecordDraft, vm: RegisterViewModel, officers: List<Officer>) {
    // A missing closingOfficer is shown as a blank Officer(). Edits write the new one into
    // draft.closingOfficer, and errors use the "closingOfficer" prefix.
    OfficerFields(
        sectionLabel = if (draft.kind == RecordKind.KEY) "Receiving officer · correction" else "Booking-off officer · correction",
        officer = draft.closingOfficer ?: Officer(),
        onChange = { o -> vm.update { it.copy(draft = it.draft.copy(closingOfficer = o)) } },
        officers = officers,
        errors = vm.errors,
        prefix = "closingOfficer",
    )
}

@Composable
fun EditingOfficerFields(state: FormState, vm: RegisterViewModel, officers: List<Officer>) {
    // The editor is kept in FormState rather than in the draft; its errors use the "editor"
    // prefix.
    OfficerFields(
        sectionLabel = "Editing officer",
        officer = state.editor,
        onChange = { o -> vm.update { it.copy(editor = o) } },
        officers = officers,
        errors = vm.errors,
        prefix = "editor",
    )
}

@Composable
fun CorrectionReasonField(state: FormState, vm: RegisterViewModel) {
    // A three-line field whose text is stored in FormState.reason.
    EntryField(
        "Reason for Correction", state.reason, { r -> vm.update { it.copy(reason = r) } },
        vm.errors["reason"], multiline = true,
    )
}

/**
 * Form-wide errors may sit under either "form" or "_form"; "form" is shown when both are present.
 */
@Composable
fun FormErrorNotice(vm: RegisterViewModel) = ErrorNotice(vm.errors["form"] ?: vm.errors["_form"])

@Composable
fun SaveOrReviewButton(vm: RegisterViewModel, editing: Boolean, draft: RecordDraft) {
    // In a correction the button only opens the review through reviewEdit; for a new record it
    // saves straight away.
    PrimaryBtn(if (editing) "REVIEW CHANGES" else "SAVE", enabled = !vm.busy) {
        if (editing) vm.reviewEdit() else vm.save()
    }
}

@Composable
fun DraftNote(editing: Boolean) = Muted(
    if (editing) "The original stays in the permanent change history."
    else "Every change is kept as a draft on this phone until you save.",
)

// ---------- Review pieces ----------

@Composable
fun NoCorrectionToReview(vm: RegisterViewModel) {
    Muted("There is no correction to review.")
    PrimaryBtn("BACK TO FORM") { vm.go("form") }
}

@Composable
fun ReviewHeader(original: RegisterRecord) {
    Column {
        // The company name is used when the record has a visit; otherwise the key number is used,
        // or an empty string.
        SectionHeader(original.visit?.companyName ?: original.key?.keyNumber.orEmpty())
        Muted("${original.status} · revision ${original.revision} · opened ${timeText(original.openedAt)}")
    }
}

@Composable
fun ChangedFieldsTitle() = SectionTitle("Changed fields")

/**
 * Empty values show as a dash; for example, before "" and after "12" reads "— -> 12".
 */
@Composable
fun ChangedField(field: String, before: String, after: String) = Info(field, "${before.ifEmpty { "—" }} -> ${after.ifEmpty { "—" }}")

@Composable
fun ReviewEditor(state: FormState) =
    Info("Editing officer", "${state.editor.companyNumber} · ${state.editor.fullName}")

@Composable
fun ReviewReason(state: FormState) = Info("Reason", state.reason)

@Composable
fun ReviewErrorNotice(vm: RegisterViewModel) = ErrorNotice(vm.errors["form"] ?: vm.errors["_form"])

/**
 * The only review button that saves; it calls the same vm.save as a new record and is disabled
 * while busy.
 */
@Composable
fun SaveCorrectionButton(vm: RegisterViewModel) = PrimaryBtn("SAVE CORRECTION", enabled = !vm.busy) { vm.save() }

@Composable
fun BackToFormButton(vm: RegisterViewModel) {
    // Goes back to the "form" route and is disabled while busy.
    OutlinedButton(onClick = { vm.go("form") }, enabled = !vm.busy) { Text("BACK TO FORM") }
}
