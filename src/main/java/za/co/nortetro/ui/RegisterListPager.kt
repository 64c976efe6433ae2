/*
 * Shows how many records match and which page is open, with Previous and Next buttons that move
 * the page held in a MutableIntState owned by the caller. actualPage and pages arrive already
 * computed; this item only reads them and writes the neighbouring index, and never clamps the
 * stored value itself.
 */
package za.co.nortetro.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import za.co.nortetro.domain.RegisterRecord

// Record count and page navigation shown as a list item.
@Composable
fun LazyItemScope.RegisterListPager(
    filtered: List<RegisterRecord>,
    actualPage: Int,
    pages: Int,
    pageState: MutableIntState,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // actualPage is zero-based, so page 0 of 3 reads "Page 1 of 3"; exactly one match reads "1
        // record", any other count "records".
        Text(
            text = "${filtered.size} ${if (filtered.size == 1) "record" else "records"} · Page ${actualPage + 1} of $pages",
            style = MaterialTheme.typography.bodyMedium,
        )
        // SpaceBetween puts Previous at the start of the row and Next at the end.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // Writes from actualPage rather than pageState's current value; the enabled checks
            // keep the result within 0..pages-1.
            OutlinedButton(
                onClick = { pageState.intValue = actualPage - 1 },
                enabled = actualPage > 0,
            ) {
                Text("Previous")
            }
            // Disabled on the last page, and never enabled when pages is 0 or 1.
            OutlinedButton(
                onClick = { pageState.intValue = actualPage + 1 },
                enabled = actualPage < pages - 1,
            ) {
                Text("Next")
            }
        }
    }
}
