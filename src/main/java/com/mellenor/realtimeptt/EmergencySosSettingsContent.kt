/*
 * Renders the emergency SOS settings section as a stateless composable: labels and state flags
 * come from the caller, toggle values are read from the SettingsSnapshot, and every change or
 * permission request goes back through the callbacks. Flash and photo capture each show a platform
 * entitlement row before their toggle. Photo capture also depends on the camera permission, which
 * gates both its toggle and a grant button.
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

// Emergency SOS section: platform availability, camera permission and the flash/photo toggles.
@Composable
internal fun EmergencySosSettingsContent(
    settingsBodyColor: Color,
    settingsBodyStyle: TextStyle,
    settingsSectionSpacer: Dp,
    emergencySosFlashEntitled: Boolean,
    settingsLabelWidth: Dp,
    settings: SettingsSnapshot,
    onEmergencySosFlashAlarmChange: (Boolean) -> Unit,
    emergencySosPhotoEntitled: Boolean,
    cameraPermissionGranted: Boolean,
    onEmergencySosPhotoCaptureChange: (Boolean) -> Unit,
    onRequestCameraPermission: () -> Unit
) {
    SectionSurface(title = stringResource(R.string.settings_emergency_title)) {
        Text(stringResource(R.string.settings_emergency_body), color = settingsBodyColor, style = settingsBodyStyle)
        Spacer(Modifier.height(settingsSectionSpacer))
        // The platform row reports entitlement only, and the flash toggle below receives the same
        // flag, so both rows agree on whether flash is available.
        InfoRow(
            stringResource(R.string.settings_emergency_flash_alarm),
            if (emergencySosFlashEntitled) {
                stringResource(R.string.settings_emergency_platform_enabled)
            } else {
                stringResource(R.string.settings_emergency_platform_disabled)
            },
            settingsLabelWidth
        )
        SettingsToggleRow(
            stringResource(R.string.settings_emergency_flash_alarm),
            settings.emergencySosSettings.flashAlarmEnabled,
            emergencySosFlashEntitled,
            onEmergencySosFlashAlarmChange
        )
        InfoRow(
            stringResource(R.string.settings_emergency_photo_capture),
            if (emergencySosPhotoEntitled) {
                stringResource(R.string.settings_emergency_platform_enabled)
            } else {
                stringResource(R.string.settings_emergency_platform_disabled)
            },
            settingsLabelWidth
        )
        InfoRow(
            stringResource(R.string.settings_emergency_camera_permission),
            if (cameraPermissionGranted) {
                stringResource(R.string.settings_emergency_camera_permission_granted)
            } else {
                stringResource(R.string.settings_emergency_camera_permission_missing)
            },
            settingsLabelWidth
        )
        // The toggle's third argument is true only when both the platform entitlement and the
        // camera permission hold; for example, entitled with the permission missing gives false.
        SettingsToggleRow(
            stringResource(R.string.settings_emergency_photo_capture),
            settings.emergencySosSettings.photoCaptureEnabled,
            emergencySosPhotoEntitled && cameraPermissionGranted,
            onEmergencySosPhotoCaptureChange
        )
        // The button appears only when the entitlement is present and the permission alone blocks
        // photo capture; with no entitlement, granting the camera would still leave the toggle's
        // combined condition false.
        if (emergencySosPhotoEntitled && !cameraPermissionGranted) {
            SettingsActionButton(
                stringResource(R.string.settings_emergency_grant_camera),
                onClick = onRequestCameraPermission
            )
        }
    }
}
