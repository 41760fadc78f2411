/*
 * Wraps the home display setting in a titled section surface. It forwards the snapshot and the
 * hideScreenPtt callback unchanged to the body and holds no state.
 */
package com.mellenor.realtimeptt

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

@Composable
internal fun HomeDisplaySection(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    settings: SettingsSnapshot,
    onHideScreenPttChange: (Boolean) -> Unit
) {
    // The content lambda must supply a ColumnScope receiver, since HomeDisplaySectionBody is a
    // ColumnScope extension.
    SectionSurface(title = stringResource(R.string.settings_home_display_title)) {
        HomeDisplaySectionBody(
            settingsBodyColor = settingsBodyColor,
            settingsBodyStyle = settingsBodyStyle,
            settingsSectionSpacer = settingsSectionSpacer,
            settings = settings,
            onHideScreenPttChange = onHideScreenPttChange
        )
    }
}
