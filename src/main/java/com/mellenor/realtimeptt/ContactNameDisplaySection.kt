/*
 * Wraps the contact name display choice in a titled section surface. It passes the snapshot, the
 * layout flag and the mode callback straight to the body composable without keeping any state.
 */
package com.mellenor.realtimeptt

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

@Composable
internal fun ContactNameDisplaySection(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    settings: SettingsSnapshot,
    compactLayout: Boolean,
    onContactNameDisplayModeChange: (ContactNameDisplayMode) -> Unit
) {
    // The content lambda needs a ColumnScope receiver because ContactNameDisplaySectionBody
    // extends ColumnScope. compactLayout is only forwarded here and is never read.
    SectionSurface(title = stringResource(R.string.settings_contact_name_display_title)) {
        ContactNameDisplaySectionBody(
            settingsBodyColor = settingsBodyColor,
            settingsBodyStyle = settingsBodyStyle,
            settingsSectionSpacer = settingsSectionSpacer,
            settings = settings,
            compactLayout = compactLayout,
            onContactNameDisplayModeChange = onContactNameDisplayModeChange
        )
    }
}
