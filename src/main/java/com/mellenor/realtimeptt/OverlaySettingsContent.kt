/*
 * Renders the overlay section of a settings screen from a read-only settings snapshot and passes
 * every user action back through callbacks, so it keeps no state of its own. A toggle and a mode
 * picker reflect the snapshot, and they change only after the caller applies the callback and
 * supplies a new snapshot. The permission row and its grant button depend on the
 * overlayPermissionGranted flag. The ultraCompact flag switches the mode picker between a single
 * column and a two-per-row grid.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mellenor.realtimeptt.feature.settings.PTTOverlayMode
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

/**
 * Implements a composable function type, so an instance can be passed wherever a composable lambda
 * slot is expected; each invoke reads the constructor values fresh.
 */
internal class OverlaySettingsContent(
    private val settingsBodyColor: Color,
    private val settingsBodyStyle: TextStyle,
    private val settingsSectionSpacer: Dp,
    private val settings: SettingsSnapshot,
    private val onOverlayEnabledChange: (Boolean) -> Unit,
    private val overlayPermissionGranted: Boolean,
    private val settingsLabelWidth: Dp,
    private val onRequestOverlayPermission: () -> Unit,
    private val ultraCompact: Boolean,
    private val onOverlayModeChange: (PTTOverlayMode) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        SectionSurface(
            title = stringResource(R.string.settings_overlay_title),
        ) {
            Text(
                text = stringResource(R.string.settings_overlay_body),
                color = settingsBodyColor,
                style = settingsBodyStyle,
            )
            Spacer(modifier = Modifier.height(settingsSectionSpacer))
            // The switch shows settings.overlaySettings.enabled, so it stays put until the caller
            // pushes a snapshot with the new value.
            SettingsToggleRow(
                label = stringResource(R.string.settings_overlay_enabled),
                checked = settings.overlaySettings.enabled,
                onCheckedChange = onOverlayEnabledChange,
            )
            InfoRow(
                label = stringResource(R.string.settings_overlay_permission),
                value = if (overlayPermissionGranted) {
                    stringResource(R.string.settings_overlay_permission_granted)
                } else {
                    stringResource(R.string.settings_overlay_permission_missing)
                },
                labelWidth = settingsLabelWidth,
            )
            // The grant action appears only while permission is missing; once the flag turns true
            // on a later composition, the button drops out.
            if (!overlayPermissionGranted) {
                SettingsActionButton(
                    label = stringResource(R.string.settings_overlay_grant_permission),
                    onClick = onRequestOverlayPermission,
                )
            }
            // Compact mode halves the gap above the mode picker, giving 2.dp instead of 4.dp.
            Spacer(modifier = Modifier.height(if (ultraCompact) 2.dp else 4.dp))
            // List order sets display order, so in the grid the horizontal pair fills the first
            // row and the vertical pair the second.
            val overlayModes = listOf(
                PTTOverlayMode.FULL to stringResource(R.string.settings_overlay_mode_full_horizontal),
                PTTOverlayMode.PTT_ONLY to stringResource(R.string.settings_overlay_mode_ptt_only_horizontal),
                PTTOverlayMode.FULL_VERTICAL to stringResource(R.string.settings_overlay_mode_full_vertical),
                PTTOverlayMode.PTT_ONLY_VERTICAL to stringResource(R.string.settings_overlay_mode_ptt_only_vertical),
            )
            if (ultraCompact) {
                Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // A button counts as selected when its mode equals the snapshot's mode, so
                    // with distinct modes at most one is highlighted.
                    overlayModes.forEach { (mode, label) ->
                        ChoiceButton(
                            label = label,
                            selected = settings.overlaySettings.mode == mode,
                            onClick = { onOverlayModeChange(mode) },
                        )
                    }
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // chunked(2) turns the four modes into two rows of two; weight(1f) on each
                    // button splits the row width equally after the 8.dp gap.
                    overlayModes.chunked(2).forEach { rowItems ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            rowItems.forEach { (mode, label) ->
                                ChoiceButton(
                                    modifier = Modifier.weight(1f),
                                    label = label,
                                    selected = settings.overlaySettings.mode == mode,
                                    onClick = { onOverlayModeChange(mode) },
                                )
                            }
                            // If the list had an odd length, the last row would hold one button,
                            // and this weighted spacer keeps it at half width instead of letting
                            // it stretch across the row.
                            if (rowItems.size == 1) {
                                Spacer(modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
        }
    }
}
