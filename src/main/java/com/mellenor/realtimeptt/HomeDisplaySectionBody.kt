/*
 * Renders the home display description, a spacer and a single toggle bound to
 * homeDisplaySettings.hideScreenPtt. The switch reflects only the snapshot, and flipping it calls
 * onHideScreenPttChange, leaving the caller to store the change.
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
internal fun ColumnScope.HomeDisplaySectionBody(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    settings: SettingsSnapshot,
    onHideScreenPttChange: (Boolean) -> Unit
) {
    Text(
        text = stringResource(R.string.settings_home_display_body),
        color = settingsBodyColor,
        style = settingsBodyStyle
    )
    Spacer(modifier = Modifier.height(settingsSectionSpacer))
    // This reads the same homeDisplaySettings group as the contact name section, so both sections
    // show values from one snapshot together.
    SettingsToggleRow(
        label = stringResource(R.string.settings_home_display_hide_screen_ptt),
        checked = settings.homeDisplaySettings.hideScreenPtt,
        onCheckedChange = onHideScreenPttChange
    )
}
