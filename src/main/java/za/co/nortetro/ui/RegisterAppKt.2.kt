package za.co.nortetro.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RegisterRecord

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
    if (!historical) {
        item { ActionSection(record, vm) }
    }

    // Most recent edit, if there is one.
    val latestEdit = record.latestEdit
    if (latestEdit != null) item { LatestEditSection(record, latestEdit) }

    if (record.visit != null) {
        // Copied into a local once, so all ten item lambdas capture the same visit value.
        val visit = record.visit
        item { VisitSection1(visit) }
        item { VisitSection2(visit, context, vm) }
        item { VisitSection3(visit) }
        item { VisitSection4(visit, context, vm) }
        item { VisitSection5(visit) }
        item { VisitSection6(visit) }
        item { VisitSection7(visit) }
        item { VisitSection8(visit) }
        item { VisitSection9(visit) }
        item { VisitSection10(visit) }
    } else {
        // Key sections appear only when there is no visit. A record with both shows the visit
        // alone.
        val key = record.key
        if (key != null) {
            item { KeySection1(key) }
            item { KeySection2(key) }
            item { KeySection3(key) }
            item { KeySection4(key) }
            item { KeySection5(key) }
        }
    }

    item { RecordFooter(record) }
    if (record.closedAt != null) {
        item { ClosedNotice(record) }
    }
    // Closed key records get one more section.
    if (record.kind == RecordKind.KEY && record.closedAt != null) {
        item { Physical() }
    }

    if (!historical) {
        item { ActionsFooter(vm, record) }
    }
}

/**
 * A labelled number with a button underneath that calls it through [onCall].
 */
@Composable
private fun CallInfo(label: String, number: String, onCall: () -> Unit) {
    Column {
        Info(label, number)
        OutlinedButton(
            onClick = onCall,
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            // Decorative, because the text beside it already names the action.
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
    // The lambda reads vm state each time it runs, not when it is created, so caching it per vm
    // does not freeze the list.
    val historyPage: LazyListScope.() -> Unit = remember(vm) {
        {
            item { Standard(current = false) }
            when {
                // Loading takes precedence, so the empty notice only appears once loading has
                // finished.
                vm.historyLoading -> item { Fetching() }
                vm.revisions.isEmpty() -> item { NoPrior() }
            }
            // Keys must be unique per revision number. Lazy lists reject duplicate keys, and keys
            // keep each row's state with its revision when the list changes.
            items(vm.revisions, key = { it.number }, itemContent = { rev ->
                RevisionRow(rev, vm)
            })
        }
    }
    Page(historyPage)
}
