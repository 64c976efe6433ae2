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
    // With no form in progress, only the start page is shown.
    if (state == null) {
        Page { item { recordFormStart(vm) } }
        return
    }
    val d = state.draft
    val editing = state.editId != null
    val companies by vm.companies.collectAsState()
    val foremen by vm.foremen.collectAsState()
    val records by vm.records.collectAsState()
    // Current time, refreshed once a second
    val now by produceState(System.currentTimeMillis()) {
        // The loop ends only when produceState leaves composition, which cancels the coroutine.
        while (true) {
            value = System.currentTimeMillis()
            delay(1000)
        }
    }

    Page({
        item { recordFormItem1(editing, now) }

        if (!editing && settings.siteName.isBlank()) {
            item { SettingsErrorNotice(vm).Content() }
        }

        if (d.kind == RecordKind.CONTRACTOR) {
            val v = d.visit
            item { formsLambda3() }

            item { recordFormItem4(v, vm, editing) }

            // Company suggestions appear only on new records, and only while the typed name is not
            // yet linked to a company. They use a case-insensitive substring match, capped at six.
            if (!editing && v.companyId == null && v.companyName.isNotBlank()) {
                val matches = companies.filter { it.name.contains(v.companyName.trim(), true) }.take(6)
                if (matches.isNotEmpty()) {
                    item { recordFormCompanyMatches(matches, vm) }
                }
            }

            item { recordFormItem5(v, vm) }

            item { recordFormItem6(v) }

            item { recordFormItem7(v, vm, editing) }

            if (v.foremanId == null && v.foremanName.isNotBlank()) {
                // Foremen already seen with this company are listed first
                val associated = records.mapNotNull { it.visit }
                    .filter { it.companyId == v.companyId && v.companyId != null }
                    .mapNotNull { it.foremanId }.toSet()
                // Matching ignores case and surrounding spaces in the typed name. Foremen whose id
                // appears in this company's visits sort first, then by name. When the visit has no
                // company, the associated set is empty, so the order is by name alone.
                val sorted = foremen.filter { it.name.contains(v.foremanName.trim(), true) }
                    .sortedWith(compareByDescending<ForemanProfile> { it.id in associated }.thenBy { it.name })
                val matches = sorted.take(6)
                if (matches.isNotEmpty()) {
                    item { recordFormItem8(matches, vm) }
                }
            }

            item { recordFormItem9(vm, editing) }
            if (state.identityChanged) item { formsLambda6() }

            item { recordFormItem10(v, vm) }

            item { recordFormItem11(v, vm, editing, state, d) }

            item { recordFormItem12(v, vm) }

            if (v.document != null) item { recordFormItem13(v, d) }
            item { formsLambda7() }

            item { with(NoVehicleItem(vm, v)) { Content() } }

            if (!v.noVehicle) item { with(VehicleRegistrationItem(v, vm)) { Content() } }

            item { with(CrewCountItem(state, vm)) { Content() } }

            item { with(WhereWorkingItem(v, vm)) { Content() } }

            item { with(WorkDescriptionItem(v, vm)) { Content() } }
        } else {
            val k = d.key
            item { formsLambda8() }
            item { KeyNumberEntry(k, vm).Content() }
            // A lock suggestion is offered only on new key records, and only while the lock
            // description is still empty, so it never overwrites typed text.
            if (!editing && k.keyNumber.isNotBlank() && k.lockDescription.isBlank()) {
                val norm = Validation.normalizeKey(k.keyNumber)
                // Takes the first record in list order whose normalized key number equals the
                // typed one, so spacing or case differences still match an existing key.
                val suggestion = records.firstOrNull {
                    it.key?.keyNumber?.let { c -> Validation.normalizeKey(c) } == norm
                }?.key
                if (suggestion != null) {
                    item { LockSuggestion(suggestion, vm).Content() }
                }
            }

            item { LockDescriptionField(k, vm).Content() }

            item { KeyPhotoPanel(k, vm, editing, d).Content() }

            item { formsLambda10() }
            item { RecipientField(k, vm).Content() }

            item { PurposeField(k, vm).Content() }
        }

        item { OfficerSection(d, editing, vm, officers).Content() }

        if (editing && d.closingOfficer != null) {
            item { recordFormItem26(d, vm, officers) }
        }

        if (editing) {
            item { recordFormItem27(state, vm, officers) }
            item { recordFormItem28(state, vm) }
        }

        item { recordFormItem29(vm) }

        item { recordFormItem30(vm, editing, d) }

        item { recordFormItem31(editing) }
    })
}

// ---------- Review of changed fields ----------

@Composable
fun ReviewScreen(vm: RegisterViewModel) {
    val original = vm.original()
    val proposed = vm.proposed()
    val state = vm.form
    // The review needs the original, the proposed record and the form state; if any is missing, it
    // falls back to the start page.
    if (original == null || proposed == null || state == null) {
        Page { item { reviewScreenStart(vm) } }
        return
    }
    // Only fields whose values differ are listed, each as field, before and after.
    val changes = changedFields(recordFields(original), recordFields(proposed))
    Page({
        item { reviewScreenItem1(original) }

        item { formsLambda12() }
        changes.forEach { (f, b, a) ->
            item { reviewChangeItem(f, b, a) }
        }

        item { reviewScreenItem3(state) }

        item { reviewScreenItem4(state) }

        item { reviewScreenItem5(vm) }

        item { reviewScreenItem6(vm) }

        item { reviewScreenItem7(vm) }
    })
}
