/*
 * Packages the arguments of settingsScreen into an object usable as a function of a nullable
 * Composer and an Int, so the screen can be handed on and drawn later. Each value is stored as a
 * read-only property. invoke passes all of them, then the composer and flag given at call time, to
 * settingsScreen. Nothing is computed or checked here. A setting, permission or update state that
 * changes after construction reaches the screen only through a new instance.
 */
package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode
import com.mellenor.realtimeptt.feature.settings.LocaleMode
import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings
import com.mellenor.realtimeptt.feature.settings.PTTOverlayMode
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot

/**
 * Holds 42 arguments fixed at construction.
 */
class SettingsScreen(val auth: AuthSessionState, val settings: SettingsSnapshot, val diagnostics: NativeMediaDiagnosticsState, val appUpdate: AppUpdateUiState, val roundWatch: Boolean, val lastHardwareEvent: PTTHardwareIntentEvent, val globalPttKeyAccessibilityEnabled: Boolean, val cameraPermissionGranted: Boolean, val backgroundProtection: BackgroundProtectionSnapshot, val ultraCompact: Boolean, val canHideScreenPtt: Boolean, val overlayPermissionGranted: Boolean, val accountDisplayNameSaving: Boolean, val onBack: () -> Unit, val onOpenGlobalPttKeySettings: () -> Unit, val onLocaleModeChange: (LocaleMode) -> Unit, val onEmergencySosFlashAlarmChange: (Boolean) -> Unit, val onEmergencySosPhotoCaptureChange: (Boolean) -> Unit, val onLocationActiveTrackingChange: (Boolean) -> Unit, val onScreenOffPttWithoutWakeChange: (Boolean) -> Unit, val onContactNameDisplayModeChange: (ContactNameDisplayMode) -> Unit, val onHideScreenPttChange: (Boolean) -> Unit, val onPressCueChange: (Boolean) -> Unit, val onReleaseCueChange: (Boolean) -> Unit, val onAudioCalibrationChange: (PTTAudioCalibrationSettings) -> Unit, val onOverlayEnabledChange: (Boolean) -> Unit, val onOverlayModeChange: (PTTOverlayMode) -> Unit, val onDiagnosticsUploadEnabledChange: (Boolean) -> Unit, val onRunNativeMediaProbe: (NativeMediaProbeStage) -> Unit, val onRequestCameraPermission: () -> Unit, val onRequestOverlayPermission: () -> Unit, val onRequestBatteryOptimizationExemption: () -> Unit, val onOpenOemBackgroundSettings: () -> Unit, val onOpenAppDetails: () -> Unit, val onSignOut: () -> Unit, val onAccountDisplayNameChange: (String) -> Unit, val onCheckAppUpdate: () -> Unit, val onDownloadInstallAppUpdate: () -> Unit, val changed: Int, val changed1: Int, val changed2: Int, val changed3: Int) : Function2<Composer?, Int, Unit> {
    // invoke may run any number of times on one instance, and each call passes the same captured
    // values. Repeated calls therefore never see newer settings, permission grants or saving
    // flags. changed through changed3 are forwarded untouched ahead of composer and changedNow.
    override fun invoke(composer: Composer?, changedNow: Int) {
        // The order must match settingsScreen parameter by parameter. Adjacent callbacks of the
        // same type, such as onPressCueChange and onReleaseCueChange or
        // onOpenOemBackgroundSettings and onOpenAppDetails, would still compile if swapped, and
        // the screen would then call the wrong handler.
        settingsScreen(auth, settings, diagnostics, appUpdate, roundWatch, lastHardwareEvent, globalPttKeyAccessibilityEnabled, cameraPermissionGranted, backgroundProtection, ultraCompact, canHideScreenPtt, overlayPermissionGranted, accountDisplayNameSaving, onBack, onOpenGlobalPttKeySettings, onLocaleModeChange, onEmergencySosFlashAlarmChange, onEmergencySosPhotoCaptureChange, onLocationActiveTrackingChange, onScreenOffPttWithoutWakeChange, onContactNameDisplayModeChange, onHideScreenPttChange, onPressCueChange, onReleaseCueChange, onAudioCalibrationChange, onOverlayEnabledChange, onOverlayModeChange, onDiagnosticsUploadEnabledChange, onRunNativeMediaProbe, onRequestCameraPermission, onRequestOverlayPermission, onRequestBatteryOptimizationExemption, onOpenOemBackgroundSettings, onOpenAppDetails, onSignOut, onAccountDisplayNameChange, onCheckAppUpdate, onDownloadInstallAppUpdate, changed, changed1, changed2, changed3, composer, changedNow)
    }
}
