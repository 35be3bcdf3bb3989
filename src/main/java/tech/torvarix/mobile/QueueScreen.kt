/*
 * Shows the sales queue as a screen: a header with a refresh button, then either an empty-state
 * message or a scrolling list of the sales. Each row shows the sale's localId and a status pill
 * from StatePill, and tapping a row passes that sale to onOpen through OpenSale. The screen keeps
 * no state of its own, so the caller supplies the list and decides what refresh and onOpen do.
 */
package tech.torvarix.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import tech.torvarix.core.QueueState
import tech.torvarix.core.QueuedSale
import tech.torvarix.ui.EmptyState
import tech.torvarix.ui.PageHeader
import tech.torvarix.ui.QfOutlinedButton
import tech.torvarix.ui.StatusPill
import tech.torvarix.ui.Tone

/**
 * Lists the sales captured on this device; tapping one opens its receipt.
 */
@Composable
fun QueueScreen(
    queue: List<QueuedSale>,
    refresh: () -> Unit,
    onOpen: (QueuedSale) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(16.dp))
        PageHeader(
            title = "Sales",
            subtitle = "Captured here, filed automatically. Tap one for its receipt.",
        ) {
            // The button only calls the caller's refresh lambda, and its icon has a null content
            // description.
            QfOutlinedButton(
                onClick = refresh,
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) { Icon(Icons.Outlined.Refresh, null) }
        }

        Spacer(Modifier.height(14.dp))
        if (queue.isEmpty()) {
            EmptyState("No sales yet. A sale taken on New sale appears here straight away.")
        } else {
            LazyColumn(contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by localId so Compose keeps each row's identity when the list
                // changes, which means localIds must be unique within the list.
                items(queue, key = { it.localId }) { q ->
                    Row(Modifier.fillMaxWidth().clickable(onClick = OpenSale(onOpen, q))) {
                        Text(q.localId.toString(), Modifier.weight(1f))
                        StatePill(q.state)
                    }
                }
            }
        }
    }
}

@Composable
fun StatePill(s: QueueState) {
    // Maps each QueueState to the label and tone of its pill.
    when (s) {
        QueueState.CAPTURED -> StatusPill("On this phone", Tone.Neutral)
        QueueState.ACCEPTED -> StatusPill("Filing", Tone.Working)
        QueueState.SIGNED -> StatusPill("Signed", Tone.Ok)
        QueueState.REJECTED -> StatusPill("Rejected", Tone.Bad)
    }
}
