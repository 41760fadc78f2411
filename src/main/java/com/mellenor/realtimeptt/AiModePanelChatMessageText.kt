/*
 * Draws one chat message as padded small body text in the given primary colour. It skips
 * recomposition when its flags and the composer allow it, and wraps the work in trace events only
 * while tracing is active.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class AiModePanelChatMessageText(private val message: AiChatMessageUi, private val textPrimary: Color) : Function2<Composer, @ParameterName(name = "changed") Int, Unit> {
    public override operator fun invoke(composer: Composer, changed: Int) {
        // With the mask 3, only changed equal to 2 can lead to a skip. For example, 2 masks to 2
        // and skips when the composer is skipping, while 3 or 0 always redraws.
        if (changed and 3 != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(688755636, changed, -1, "com.mellenor.realtimeptt.AiModePanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PTTApp.kt:7192)")
            }
            // Horizontal padding is 12 dp and vertical padding is 8 dp. The text comes straight
            // from message.content, so an empty message still takes up the padded space.
            composer.runComposable { Text(text = message.content, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), color = textPrimary, style = MaterialTheme.typography.bodySmall) }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
