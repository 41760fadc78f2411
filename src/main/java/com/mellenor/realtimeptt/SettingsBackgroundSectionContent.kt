/*
 * Renders the background-protection section of the settings screen. Each row shows one field of
 * the caller's BackgroundProtectionSnapshot as label/value text, and a policy notice gets the
 * whole snapshot. The three buttons at the end do nothing here but call the matching callbacks.
 * Colors, text style, spacing, label width and the compact flag all come from the caller, so this
 * composable keeps no state of its own.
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
import androidx.compose.ui.unit.dp
import com.mellenor.realtimeptt.R

@Composable
internal fun SettingsBackgroundSectionContent(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    backgroundProtection: BackgroundProtectionSnapshot,
    settingsLabelWidth: Dp,
    ultraCompact: Boolean,
    onRequestBatteryOptimizationExemption: () -> Unit,
    onOpenOemBackgroundSettings: () -> Unit,
    onOpenAppDetails: () -> Unit,
) {
    SectionSurface(
        title = stringResource(R.string.settings_background_title),
    ) {
        Text(
            text = stringResource(R.string.settings_background_body),
            color = settingsBodyColor,
            style = settingsBodyStyle
        )
        Spacer(Modifier.height(settingsSectionSpacer))
        // Trim drops the space at either end when one part is blank, so a blank manufacturer with
        // model "X" shows "X" rather than " X".
        InfoRow(
            label = stringResource(R.string.settings_background_device),
            value = "${backgroundProtection.manufacturer} ${backgroundProtection.model}".trim(),
            labelWidth = settingsLabelWidth,
        )
        InfoRow(
            label = stringResource(R.string.settings_background_battery),
            value = when {
                // The branch order matters: an unsupported device shows "not required" even if
                // batteryOptimizationIgnored is true, and only supported devices tell allowed from
                // limited.
                !backgroundProtection.batteryOptimizationSupported -> stringResource(R.string.settings_background_battery_not_required)
                backgroundProtection.batteryOptimizationIgnored -> stringResource(R.string.settings_background_battery_allowed)
                else -> stringResource(R.string.settings_background_battery_limited)
            },
            labelWidth = settingsLabelWidth,
        )
        InfoRow(
            label = stringResource(R.string.settings_background_oem),
            value = if (backgroundProtection.oemSettingsAvailable) {
                stringResource(R.string.settings_background_oem_available)
            } else {
                stringResource(R.string.settings_background_oem_fallback)
            },
            labelWidth = settingsLabelWidth,
        )
        // This row is the only one whose text comes from a helper.
        // backgroundRealtimeReceivingStatus gets the whole snapshot, not a single field.
        InfoRow(
            label = stringResource(R.string.settings_background_realtime_receiving),
            value = backgroundRealtimeReceivingStatus(backgroundProtection),
            labelWidth = settingsLabelWidth,
        )
        InfoRow(
            label = stringResource(R.string.settings_background_diagnostics),
            value = if (backgroundProtection.lastRuntimeIncidentAtMs > 0L) {
                stringResource(R.string.settings_background_diagnostics_force_stop)
            } else {
                stringResource(R.string.settings_background_diagnostics_normal)
            },
            labelWidth = settingsLabelWidth,
        )
        BackgroundPolicyNotice(snapshot = backgroundProtection)
        // In ultra-compact mode the gap before the buttons shrinks from 6.dp to 2.dp. The other
        // spacing comes from the caller.
        Spacer(Modifier.height(if (ultraCompact) 2.dp else 6.dp))
        // Each button only forwards its click to a caller-supplied callback.
        SettingsActionButton(
            label = stringResource(R.string.settings_background_request_battery),
            onClick = onRequestBatteryOptimizationExemption,
        )
        SettingsActionButton(
            label = stringResource(R.string.settings_background_open_oem),
            onClick = onOpenOemBackgroundSettings,
        )
        SettingsActionButton(
            label = stringResource(R.string.settings_background_open_app_details),
            onClick = onOpenAppDetails,
        )
    }
}
