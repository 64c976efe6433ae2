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
fun recordFormStart(vm: RegisterViewModel) {
    Muted("No form is open.")
    PrimaryBtn("BACK TO HOME") { vm.go("home") }
}

@Composable
fun recordFormItem1(editing: Boolean, now: Long) {
    Column {
        SectionHeader(if (editing) "Correct this record" else "New record")
        Muted(timeText(now))
    }
}

@Composable
fun formsLambda3() = SectionTitle("Company")

@Composable
fun recordFormItem4(v: VisitData, vm: RegisterViewModel, editing: Boolean) {
    EntryField(
        "Company Name", v.companyName, vm::typeCompany, vm.errors["companyName"],
        helper = if (editing) "Corrects the name on this record" else null,
        capitalizeWords = true,
    )
}

@Composable
fun recordFormCompanyMatches(matches: List<CompanyProfile>, vm: RegisterViewModel) {
    Column {
        matches.forEach { company ->
            TextButton(onClick = { vm.selectCompany(company) }, enabled = LocalInputsEnabled.current) {
                Text("${company.name} · ${company.phone}")
            }
        }
    }
}

@Composable
fun recordFormItem5(v: VisitData, vm: RegisterViewModel) {
    EntryField(
        "Company Phone", v.companyPhone, { p -> vm.updateVisit { it.copy(companyPhone = p) } },
        vm.errors["companyPhone"], keyboardType = KeyboardType.Phone,
    )
}

@Composable
fun recordFormItem6(v: VisitData) {
    Column {
        SectionTitle("Foreman")
        if (v.companyId != null) Muted("Foremen seen with ${v.companyName} are listed first.")
    }
}

@Composable
fun recordFormItem7(v: VisitData, vm: RegisterViewModel, editing: Boolean) {
    EntryField(
        "Foreman Full Name", v.foremanName, vm::typeForeman, vm.errors["foremanName"],
        helper = if (editing) "To name another person, use CHANGE FOREMAN" else null,
        capitalizeWords = true,
    )
}

@Composable
fun recordFormItem8(matches: List<ForemanProfile>, vm: RegisterViewModel) {
    Column {
        matches.forEach { foreman ->
            TextButton(onClick = { vm.selectForeman(foreman) }, enabled = LocalInputsEnabled.current) {
                Text("${foreman.name} · ${foreman.phone}")
            }
        }
    }
}

@Composable
fun recordFormItem9(vm: RegisterViewModel, editing: Boolean) {
    TextButton(onClick = vm::clearForeman, enabled = LocalInputsEnabled.current) {
        Text(if (editing) "CHANGE FOREMAN" else "CLEAR FOREMAN")
    }
}

@Composable
fun formsLambda6() =
    Notice("The foreman has changed: take a fresh photograph and select or capture the new foreman's document.")

@Composable
fun recordFormItem10(v: VisitData, vm: RegisterViewModel) {
    EntryField(
        "Foreman Phone", v.foremanPhone, { p -> vm.updateVisit { it.copy(foremanPhone = p) } },
        vm.errors["foremanPhone"], keyboardType = KeyboardType.Phone,
    )
}

@Composable
fun recordFormItem11(v: VisitData, vm: RegisterViewModel, editing: Boolean, state: FormState, d: RecordDraft) {
    PhotoPanel(
        label = if (state.identityChanged) "Photograph of the New Foreman" else "Foreman Photograph",
        photo = v.portrait,
        onCapture = { vm.capture(PhotoKind.PORTRAIT) },
        error = vm.errors["portrait"],
        selected = if (editing) v.portrait?.draftId == d.id else true,
    )
}

@Composable
fun recordFormItem12(v: VisitData, vm: RegisterViewModel) {
    PhotoPanel(
        label = "ID Document Photograph",
        photo = v.document,
        onCapture = { vm.capture(PhotoKind.DOCUMENT) },
        error = vm.errors["document"],
    )
}

@Composable
fun recordFormItem13(v: VisitData, d: RecordDraft) {
    // A document taken for another draft is the saved foreman's own.
    if (v.document?.draftId != d.id) Muted("Using the saved document of ${v.foremanName}. Retake it if it has changed.")
}

@Composable
fun formsLambda7() = SectionTitle("Vehicle")

@Composable
fun formsLambda8() = SectionTitle("Key")

@Composable
fun formsLambda10() = SectionTitle("Issued to")

@Composable
fun recordFormItem26(d: RecordDraft, vm: RegisterViewModel, officers: List<Officer>) {
    OfficerFields(
        sectionLabel = if (d.kind == RecordKind.KEY) "Receiving officer · correction" else "Booking-off officer · correction",
        officer = d.closingOfficer ?: Officer(),
        onChange = { o -> vm.update { it.copy(draft = it.draft.copy(closingOfficer = o)) } },
        officers = officers,
        errors = vm.errors,
        prefix = "closingOfficer",
    )
}

@Composable
fun recordFormItem27(state: FormState, vm: RegisterViewModel, officers: List<Officer>) {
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
fun recordFormItem28(state: FormState, vm: RegisterViewModel) {
    EntryField(
        "Reason for Correction", state.reason, { r -> vm.update { it.copy(reason = r) } },
        vm.errors["reason"], multiline = true,
    )
}

@Composable
fun recordFormItem29(vm: RegisterViewModel) = ErrorNotice(vm.errors["form"] ?: vm.errors["_form"])

@Composable
fun recordFormItem30(vm: RegisterViewModel, editing: Boolean, d: RecordDraft) {
    PrimaryBtn(if (editing) "REVIEW CHANGES" else "SAVE", enabled = !vm.busy) {
        if (editing) vm.reviewEdit() else vm.save()
    }
}

@Composable
fun recordFormItem31(editing: Boolean) = Muted(
    if (editing) "The original stays in the permanent change history."
    else "Every change is kept as a draft on this phone until you save.",
)

// ---------- Review pieces ----------

@Composable
fun reviewScreenStart(vm: RegisterViewModel) {
    Muted("There is no correction to review.")
    PrimaryBtn("BACK TO FORM") { vm.go("form") }
}

@Composable
fun reviewScreenItem1(original: RegisterRecord) {
    Column {
        SectionHeader(original.visit?.companyName ?: original.key?.keyNumber.orEmpty())
        Muted("${original.status} · revision ${original.revision} · opened ${timeText(original.openedAt)}")
    }
}

@Composable
fun formsLambda12() = SectionTitle("Changed fields")

@Composable
fun reviewChangeItem(f: String, b: String, a: String) = Info(f, "${b.ifEmpty { "—" }} -> ${a.ifEmpty { "—" }}")

@Composable
fun reviewScreenItem3(state: FormState) =
    Info("Editing officer", "${state.editor.companyNumber} · ${state.editor.fullName}")

@Composable
fun reviewScreenItem4(state: FormState) = Info("Reason", state.reason)

@Composable
fun reviewScreenItem5(vm: RegisterViewModel) = ErrorNotice(vm.errors["form"] ?: vm.errors["_form"])

@Composable
fun reviewScreenItem6(vm: RegisterViewModel) = PrimaryBtn("SAVE CORRECTION", enabled = !vm.busy) { vm.save() }

@Composable
fun reviewScreenItem7(vm: RegisterViewModel) {
    OutlinedButton(onClick = { vm.go("form") }, enabled = !vm.busy) { Text("BACK TO FORM") }
}
