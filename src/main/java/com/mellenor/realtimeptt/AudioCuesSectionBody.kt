/*
 * Lays out the audio cue description text, a spacer, and then two toggle rows whose checked values
 * are read from the settings snapshot. Toggling a row calls the matching callback, so a row
 * changes only once the caller passes in a new snapshot.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

@Composable
internal fun ColumnScope.AudioCuesSectionBody(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    settings: SettingsSnapshot,
    onPressCueChange: (Boolean) -> Unit,
    onReleaseCueChange: (Boolean) -> Unit
) {
    Text(
        text = stringResource(R.string.settings_audio_cues_body),
        color = settingsBodyColor,
        style = settingsBodyStyle
    )
    // The caller supplies the spacer height, which keeps this gap consistent with other sections
    // given the same value.
    Spacer(modifier = Modifier.height(settingsSectionSpacer))
    SettingsToggleRow(
        label = stringResource(R.string.settings_audio_cues_press),
        checked = settings.audioCueSettings.playPressCue,
        onCheckedChange = onPressCueChange
    )
    // This row is independent of the press row, so the two booleans can be set in any combination.
    SettingsToggleRow(
        label = stringResource(R.string.settings_audio_cues_release),
        checked = settings.audioCueSettings.playReleaseCue,
        onCheckedChange = onReleaseCueChange
    )
}
