package za.co.nortetro.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.RecordDraft
import za.co.nortetro.domain.RecordKind

/** Officer block; the section label depends on the record kind and on
    whether an existing record is being corrected. */
internal class OfficerSection(
    private val draft: RecordDraft,
    private val editing: Boolean,
    private val vm: RegisterViewModel,
    private val officers: List<Officer>,
) {
    context(_: LazyItemScope)
    @Composable
    fun Content() {
        // Four labels: key records name who issued, others who captured; editing an existing
        // record switches to a correction label.
        val label = if (draft.kind == RecordKind.KEY) {
            if (editing) "Issuing officer · correction" else "Issued by"
        } else {
            if (editing) "Arrival officer · correction" else "Captured by"
        }
        // Officer changes go into the view model's draft through vm.update; draft is only read here.
        OfficerFields(
            sectionLabel = label,
            officer = draft.officer,
            onChange = { v -> vm.update { it.copy(draft = it.draft.copy(officer = v)) } },
            officers = officers,
            errors = vm.errors,
        )
    }
}
