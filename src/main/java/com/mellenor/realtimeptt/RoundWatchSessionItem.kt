/*
 * Renders one row of a lazy list of active sessions as a bold title line over a smaller grey
 * subtitle line. The row's session is looked up by the index the list passes in. A row is
 * clickable, calling onOpenSession with its session, only when it may be opened. Other rows show
 * the same text with no click handling.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mellenor.realtimeptt.feature.ptt.PTTActiveSessionSummary

internal class RoundWatchSessionItem(
    private val activeSessions: List<PTTActiveSessionSummary>,
    private val onOpenSession: (PTTActiveSessionSummary) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within activeSessions, so the list's item count has to match this
        // list or the lookup throws.
        val session = activeSessions[index]
        // Only sessions of other devices with a known user can be opened
        val canOpen = !session.isCurrentDevice && session.userId.isNotBlank()
        val itemModifier = with(scope) {
            Modifier
                .fillMaxWidth()
                .then(
                    if (canOpen) {
                        // This sits before padding in the chain, so a tap anywhere in the padded
                        // row counts, not just a tap on the text.
                        Modifier.clickable { onOpenSession(session) }
                    } else {
                        // An empty Modifier leaves the chain unchanged, so rows that can't be
                        // opened get only full width and padding.
                        Modifier
                    }
                )
                .padding(horizontal = 10.dp, vertical = 5.dp)
        }
        Column(
            modifier = itemModifier,
            verticalArrangement = Arrangement.spacedBy(1.dp)
        ) {
            // Both lines are capped at one line and cut with an ellipsis, so long text can't make
            // the row taller.
            Text(
                text = activeSessionTitle(session),
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp, lineHeight = 16.sp),
                color = Color(0xFF172018),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = activeSessionSubtitle(session),
                style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, lineHeight = 12.sp),
                color = Color(0xFF66736D),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
