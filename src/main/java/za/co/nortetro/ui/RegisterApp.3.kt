package za.co.nortetro.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import za.co.nortetro.domain.AppSettings
import za.co.nortetro.domain.Officer
import za.co.nortetro.domain.RecordKind
import za.co.nortetro.domain.RegisterRecord

/** The register of one record kind as a searchable, paged list. */
@Composable
fun RegisterList(
    kind: RecordKind,
    records: List<RegisterRecord>,
    pageSize: Int,
    onNew: () -> Unit,
    onOpen: (RegisterRecord) -> Unit,
) {
    // Keyed on kind, so switching record kind resets the search text, the filter and the page.
    var query by rememberSaveable(kind) { mutableStateOf("") }
    var active by rememberSaveable(kind) { mutableStateOf(false) }
    var page by rememberSaveable(kind) { mutableIntStateOf(0) }

    // Filtering reruns only when the records, kind, query or filter change, not on page changes.
    val found = remember(records, kind, query, active) {
        queryRecords(records, kind, query, active)
    }
    // Ceiling division with a floor of one page, so an empty result still has page 0. For example,
    // 25 records at 10 per page give 3 pages.
    val total = maxOf(1, (found.size + pageSize - 1) / pageSize)
    // The saved page can exceed the last page once the result shrinks, so it is clamped to
    // 0..total-1.
    val currentPage = page.coerceIn(0, total - 1)
    val pageRecords = pageOf(found, currentPage, pageSize)

    Page {
        item {
            RegisterListHeader(kind, onNew)
        }

        item {
            // A new query starts again from the first page.
            RegisterListSearch(active, query, kind) { query = it; page = 0 }
        }

        item {
            RegisterListFilter(kind, active) { active = it }
        }

        item {
            RegisterListSort(query, kind) { query = it; page = 0 }
        }

        item {
            RegisterListToggle(active, kind) { active = it; page = 0 }
        }

        if (pageRecords.isEmpty()) {
            item {
                RegisterListEmpty(kind, query, active)
            }
        }

        // Keying rows by id lets rows keep their state across recomposition, so ids must be unique
        // within a page.
        items(pageRecords.size, key = { pageRecords[it].id }) {
            RegisterListRow(pageRecords, it, onOpen, kind)
        }

        if (found.isNotEmpty()) {
            item {
                RegisterListPager(found, currentPage, total) { page = it }
            }
        }
    }
}

// Settings page
@Composable
private fun SettingsScreen(vm: RegisterViewModel, settings: AppSettings, officers: List<Officer>) {
    val context = LocalContext.current
    // Keyed on the saved value, so a changed stored site name replaces any unsaved edit.
    var site by rememberSaveable(settings.siteName) { mutableStateOf(settings.siteName) }
    var rows by rememberSaveable(settings.pageSize) { mutableIntStateOf(settings.pageSize) }
    var number by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    // Storage usage is measured on the IO dispatcher and stays null until that finishes.
    val usage by produceState<Pair<Long, Long>?>(null) { value = withContext(Dispatchers.IO) { storageUsage(context) } }
    Page {
        item { SectionHeader("Settings") }

        item {
            OutlinedTextField(
                site,
                { site = it },
                label = { Text("Site name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        item {
            PrimaryBtn("Save site") {
                vm.saveSettings(site, rows)
                toast(context, "Site name saved")
            }
        }

        item {
            SectionHeader("Security officers")
        }

        if (officers.isEmpty()) {
            item {
                Muted("No officers loaded. Add your roster below.")
            }
        }

        settingsPage(
            officers, site, vm, rows, { rows = it },
            number, { number = it }, name, { name = it }, usage, context,
        )
    }
}
