/*
 * Wraps the audio cue settings in a titled section surface. It forwards every argument unchanged
 * to the body composable and holds no state of its own.
 */
package com.mellenor.realtimeptt

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

@Composable
internal fun AudioCuesSection(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    settings: SettingsSnapshot,
    onPressCueChange: (Boolean) -> Unit,
    onReleaseCueChange: (Boolean) -> Unit
) {
    // The trailing lambda must supply a ColumnScope receiver, because AudioCuesSectionBody is
    // declared as a ColumnScope extension.
    SectionSurface(title = stringResource(R.string.settings_audio_cues_title)) {
        AudioCuesSectionBody(
            settingsBodyColor = settingsBodyColor,
            settingsBodyStyle = settingsBodyStyle,
            settingsSectionSpacer = settingsSectionSpacer,
            settings = settings,
            onPressCueChange = onPressCueChange,
            onReleaseCueChange = onReleaseCueChange
        )
    }
}
