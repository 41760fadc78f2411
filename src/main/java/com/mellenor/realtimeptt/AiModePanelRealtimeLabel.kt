/*
 * Renders the bold label for the realtime control inside a row. It shows stop-realtime or
 * start-realtime according to state.realtimeEnabled, and each branch sits in a separately keyed
 * replace group.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight

internal class AiModePanelRealtimeLabel(private val state: AiModeUiState) : Function3<RowScope, Composer, @ParameterName(name = "changed") Int, Unit> {
    public override operator fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // Recomposition is skipped only when changed masks to 16 and the composer is skipping. Any
        // other value, such as 17, redraws.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(1549203335, changed, -1, "com.mellenor.realtimeptt.AiModePanel.<anonymous>.<anonymous>.<anonymous> (PTTApp.kt:7159)")
            }
            composer.runComposable { Text(text = if (state.realtimeEnabled) {
                // A separate group key per branch keeps each string lookup in its own slots, so
                // toggling realtimeEnabled swaps groups cleanly rather than misreading state.
                composer.startReplaceGroup(-1437983659)
                val label = stringResource(R.string.ai_mode_stop_realtime, composer, 0)
                composer.endReplaceGroup()
                label
            } else {
                composer.startReplaceGroup(-1437868556)
                val label = stringResource(R.string.ai_mode_start_realtime, composer, 0)
                composer.endReplaceGroup()
                label
            }, fontWeight = FontWeight.Bold) }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
