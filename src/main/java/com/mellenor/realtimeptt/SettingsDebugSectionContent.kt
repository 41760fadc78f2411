/*
 * Renders the debug section of the settings screen: a short explanation and a single toggle for
 * diagnostics upload. The toggle's checked value is read from the caller's SettingsSnapshot, and a
 * flip is reported through onDiagnosticsUploadEnabledChange. Storing the new value is left to that
 * callback.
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
import com.mellenor.realtimeptt.R
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

@Composable
internal fun SettingsDebugSectionContent(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    settings: SettingsSnapshot,
    onDiagnosticsUploadEnabledChange: (Boolean) -> Unit,
) {
    SectionSurface(
        title = stringResource(R.string.settings_debug_title),
    ) {
        Text(
            text = stringResource(R.string.settings_debug_body),
            color = settingsBodyColor,
            style = settingsBodyStyle
        )
        // The caller-supplied spacer height keeps the gap between body text and controls the same
        // as in the background section.
        Spacer(Modifier.height(settingsSectionSpacer))
        // Checked comes straight from settings.diagnosticsSettings.uploadEnabled with no local
        // copy. A changed value shows here only when the caller passes a new snapshot.
        SettingsToggleRow(
            label = stringResource(R.string.settings_debug_diagnostics_upload),
            checked = settings.diagnosticsSettings.uploadEnabled,
            onCheckedChange = onDiagnosticsUploadEnabledChange,
        )
    }
}
