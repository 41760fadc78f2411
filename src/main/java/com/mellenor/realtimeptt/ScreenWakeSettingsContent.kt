/*
 * Renders the screen wake settings section as a body text and a single toggle for screen-off PTT
 * without wake, reading its value from the snapshot and reporting changes through the callback.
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
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

// Screen wake section with the screen-off PTT toggle.
@Composable
internal fun ScreenWakeSettingsContent(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    settings: SettingsSnapshot,
    onScreenOffPttWithoutWakeChange: (Boolean) -> Unit
) {
    SectionSurface(title = stringResource(R.string.settings_screen_wake_title)) {
        Text(stringResource(R.string.settings_screen_wake_body), color = settingsBodyColor, style = settingsBodyStyle)
        Spacer(Modifier.height(settingsSectionSpacer))
        // The callback is named, so the row's skipped parameters keep their defaults, and the
        // displayed state follows the snapshot passed in rather than any state held here.
        SettingsToggleRow(
            stringResource(R.string.settings_screen_wake_screen_off_ptt),
            settings.screenWakeSettings.screenOffPttWithoutWake,
            onCheckedChange = onScreenOffPttWithoutWakeChange
        )
    }
}
