/*
 * Renders the bold label inside a row for the push-to-talk control. It picks the release-to-send
 * or hold-to-talk string according to state.pttHolding, and each choice sits in its own replace
 * group.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.text.font.FontWeight

internal class AiModePanelHoldLabel(private val state: AiModeUiState) : Function3<RowScope, Composer, @ParameterName(name = "changed") Int, Unit> {
    public override operator fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // Bit 4 set with bit 0 clear, as in changed 16, permits skipping. Any other combination,
        // such as 17, always recomposes.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-1366261488, changed, -1, "com.mellenor.realtimeptt.AiModePanel.<anonymous>.<anonymous>.<anonymous> (PTTApp.kt:7131)")
            }
            composer.runComposable { Text(text = if (state.pttHolding) {
                // Each branch opens a replace group with its own key, so the remembered slots of
                // one string lookup are never reused by the other when pttHolding flips.
                composer.startReplaceGroup(-1439403149)
                val label = stringResource(R.string.ai_mode_release_to_send, composer, 0)
                composer.endReplaceGroup()
                label
            } else {
                // The key differs from the true branch; the endReplaceGroup call must follow
                // before the label is returned to keep the groups balanced.
                composer.startReplaceGroup(-1439286186)
                val label = stringResource(R.string.ai_mode_hold_to_talk, composer, 0)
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
