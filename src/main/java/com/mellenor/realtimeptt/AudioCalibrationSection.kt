/*
 * Shows the audio calibration settings: an intro text, a spacer, two percent stepper rows for
 * capture gain limit and playout gain, and a closing note. It keeps no state of its own. It reads
 * current values from the settings snapshot. Each change is reported by passing the callback a
 * copy of the whole calibration settings with one field replaced.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

@Composable
internal fun AudioCalibrationSection(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    settings: SettingsSnapshot,
    onAudioCalibrationChange: (PTTAudioCalibrationSettings) -> Unit,
) {
    SectionSurface(
        title = stringResource(R.string.settings_audio_calibration_title),
    ) {
        Text(
            text = stringResource(R.string.settings_audio_calibration_body),
            style = settingsBodyStyle,
            color = settingsBodyColor,
        )
        Spacer(modifier = Modifier.height(settingsSectionSpacer))
        // The capture gain limit row gets bounds of 30 to 300 percent. Its lambda copies the
        // snapshot's calibration settings, so playoutGainPercent keeps its current value and only
        // this field changes.
        SettingsPercentStepRow(
            label = stringResource(R.string.settings_audio_calibration_capture_gain),
            value = settings.audioCalibrationSettings.captureGainLimitPercent,
            minValue = 30,
            maxValue = 300,
            onValueChange = { captureGainLimitPercent ->
                onAudioCalibrationChange(
                    settings.audioCalibrationSettings.copy(
                        captureGainLimitPercent = captureGainLimitPercent,
                    ),
                )
            },
        )
        // The playout gain row is limited to 30 to 160 percent, a lower upper bound than the
        // capture row's 300. Its copy leaves captureGainLimitPercent as it is.
        SettingsPercentStepRow(
            label = stringResource(R.string.settings_audio_calibration_playout_gain),
            value = settings.audioCalibrationSettings.playoutGainPercent,
            minValue = 30,
            maxValue = 160,
            onValueChange = { playoutGainPercent ->
                onAudioCalibrationChange(
                    settings.audioCalibrationSettings.copy(
                        playoutGainPercent = playoutGainPercent,
                    ),
                )
            },
        )
        // The note follows the second row directly, with no spacer before it.
        Text(
            text = stringResource(R.string.settings_audio_calibration_note),
            style = settingsBodyStyle,
            color = settingsBodyColor,
        )
    }
}
