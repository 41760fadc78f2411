/*
 * Renders the location settings section as a body text and one toggle, whose value is read from
 * the snapshot's location tracking settings and whose changes go to the caller's callback with no
 * local state.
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

// Location section with the active tracking toggle.
@Composable
internal fun LocationSettingsContent(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    settings: SettingsSnapshot,
    onLocationActiveTrackingChange: (Boolean) -> Unit
) {
    SectionSurface(title = stringResource(R.string.settings_location_title)) {
        Text(stringResource(R.string.settings_location_body), color = settingsBodyColor, style = settingsBodyStyle)
        Spacer(Modifier.height(settingsSectionSpacer))
        // The callback is passed by name after two positional arguments, so the row's remaining
        // parameters keep their defaults; the toggle shows a new value only once the caller
        // supplies an updated snapshot.
        SettingsToggleRow(
            stringResource(R.string.settings_location_active_tracking),
            settings.locationTrackingSettings.activeTrackingEnabled,
            onCheckedChange = onLocationActiveTrackingChange
        )
    }
}
