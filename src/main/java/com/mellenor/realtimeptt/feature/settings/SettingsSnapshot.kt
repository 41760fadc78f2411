/*
 * Gathers locale, owner and link strings, the hardware PTT binding and every feature settings
 * object into one value. None of the parameters have defaults, so callers must supply all of them,
 * and changes are made by building a new instance, such as with copy().
 */
package com.mellenor.realtimeptt.feature.settings

data class SettingsSnapshot(
    val localeMode: LocaleMode,
    val owner: String,
    val companyUrl: String,
    val productUrl: String,
    val optionalProductName: String,
    val hardwareBinding: HardwarePttBinding,
    val audioCueSettings: PTTAudioCueSettings,
    val overlaySettings: PTTOverlaySettings,
    val screenWakeSettings: ScreenWakeSettings,
    val homeDisplaySettings: HomeDisplaySettings,
    val diagnosticsSettings: DeviceDiagnosticsSettings,
    val emergencySosSettings: EmergencySosSettings,
    val locationTrackingSettings: LocationTrackingSettings,
    val audioCalibrationSettings: PTTAudioCalibrationSettings,
)
