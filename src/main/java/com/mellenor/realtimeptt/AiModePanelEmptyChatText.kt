/*
 * Shows a placeholder line in the secondary colour for a lazy-list item, typically when there are
 * no chat messages. It reuses the skip-or-run pattern driven by the changed flags and the
 * composer's skipping state.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

internal class AiModePanelEmptyChatText(private val textSecondary: Color) : Function3<LazyItemScope, Composer, @ParameterName(name = "changed") Int, Unit> {
    public override operator fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // Only changed values with bit 4 set and bit 0 clear can skip. For example, 16 masks to
        // 16, whereas 17 or 0 does not, so those always recompose.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1066403927, changed, -1, "com.mellenor.realtimeptt.AiModePanel.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (PTTApp.kt:7178)")
            }
            // The text is looked up from the ai_mode_chat_empty string resource through the
            // composer, so it follows the current locale resources.
            composer.runComposable { Text(text = stringResource(R.string.ai_mode_chat_empty, composer, 0), color = textSecondary, style = MaterialTheme.typography.bodySmall) }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
