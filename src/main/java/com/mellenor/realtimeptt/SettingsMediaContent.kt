/*
 * Renders the native media diagnostics section of settings inside a titled surface. Status rows
 * are read from a NativeMediaDiagnosticsState snapshot, followed by three buttons that each
 * request one probe stage. The snapshot and the probe callback are fixed when the object is built,
 * so fresh diagnostics arrive through a new instance. Control leaves only through
 * onRunNativeMediaProbe, which receives the chosen NativeMediaProbeStage, and every button is
 * disabled while diagnostics.running is set.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Used as a no-argument composable, so an instance can fill any plain content slot.
 */
internal class SettingsMediaContent(
    private val settingsBodyColor: Color,
    private val settingsBodyStyle: TextStyle,
    private val settingsSectionSpacer: Dp,
    private val settingsLabelWidth: Dp,
    private val diagnostics: NativeMediaDiagnosticsState,
    private val ultraCompact: Boolean,
    private val onRunNativeMediaProbe: (NativeMediaProbeStage) -> Unit
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() =
        SectionSurface(title = stringResource(R.string.settings_media_title)) {
            Text(
                text = stringResource(R.string.settings_media_body),
                color = settingsBodyColor,
                style = settingsBodyStyle
            )
            Spacer(modifier = Modifier.height(settingsSectionSpacer))
            // This row always shows the enabled text and does not read diagnostics.
            InfoRow(
                label = stringResource(R.string.settings_media_runtime_mode),
                value = stringResource(R.string.settings_media_runtime_enabled),
                labelWidth = settingsLabelWidth
            )
            // The running flag maps to the yes or no string, and the same flag gates the buttons
            // below.
            InfoRow(
                label = stringResource(R.string.settings_media_probe_running),
                value = if (diagnostics.running) stringResource(R.string.state_yes) else stringResource(R.string.state_no),
                labelWidth = settingsLabelWidth
            )
            // A null lastStage shows the no-probe text, and otherwise probeStageLabel turns the
            // stage into its label.
            InfoRow(
                label = stringResource(R.string.settings_media_last_probe),
                value = diagnostics.lastStage?.let { probeStageLabel(it) } ?: stringResource(R.string.settings_media_no_probe),
                labelWidth = settingsLabelWidth
            )
            // A blank lastMessage, including an empty one, falls back to the no-result text.
            InfoRow(
                label = stringResource(R.string.settings_media_last_result),
                value = diagnostics.lastMessage.ifBlank { stringResource(R.string.settings_media_no_result) },
                labelWidth = settingsLabelWidth
            )
            // The gap before the buttons is 2.dp in ultra-compact layouts and 10.dp otherwise.
            Spacer(modifier = Modifier.height(if (ultraCompact) 2.dp else 10.dp))
            // Probe buttons are disabled while a probe is running
            SettingsActionButton(
                label = stringResource(R.string.settings_media_probe_explicit_capture),
                enabled = !diagnostics.running,
                onClick = remember(onRunNativeMediaProbe) { { onRunNativeMediaProbe(NativeMediaProbeStage.EXPLICIT_AUDIO_CAPTURE) } }
            )
            // Each onClick is remembered against the callback, so the lambda stays the same object
            // across recompositions until a different callback is supplied. The stage each button
            // passes is fixed per button.
            SettingsActionButton(
                label = stringResource(R.string.settings_media_probe_explicit_playout),
                enabled = !diagnostics.running,
                onClick = remember(onRunNativeMediaProbe) { { onRunNativeMediaProbe(NativeMediaProbeStage.EXPLICIT_AUDIO_PLAYOUT) } }
            )
            SettingsActionButton(
                label = stringResource(R.string.settings_media_probe_opus_roundtrip),
                enabled = !diagnostics.running,
                onClick = remember(onRunNativeMediaProbe) { { onRunNativeMediaProbe(NativeMediaProbeStage.OPUS_CODEC_ROUNDTRIP) } }
            )
        }
}
