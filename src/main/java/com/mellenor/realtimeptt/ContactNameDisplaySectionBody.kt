/*
 * Shows the contact name display description, a spacer, and then a set of mode buttons whose
 * selection comes from homeDisplaySettings in the snapshot. Picking a mode calls
 * onContactNameDisplayModeChange, so the highlighted choice updates only after the caller supplies
 * a new snapshot.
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
import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

@Composable
internal fun ColumnScope.ContactNameDisplaySectionBody(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    settings: SettingsSnapshot,
    compactLayout: Boolean,
    onContactNameDisplayModeChange: (ContactNameDisplayMode) -> Unit
) {
    Text(
        text = stringResource(R.string.settings_contact_name_display_body),
        color = settingsBodyColor,
        style = settingsBodyStyle
    )
    Spacer(modifier = Modifier.height(settingsSectionSpacer))
    // compactLayout is passed through unread here, and the buttons composable decides how it
    // affects their arrangement.
    SettingsContactNameDisplayButtons(
        selectedMode = settings.homeDisplaySettings.contactNameDisplayMode,
        compactLayout = compactLayout,
        onModeSelected = onContactNameDisplayModeChange
    )
}
