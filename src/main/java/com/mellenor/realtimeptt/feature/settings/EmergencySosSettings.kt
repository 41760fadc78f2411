/*
 * Holds the SOS flash-alarm and photo-capture switches, both off by default.
 */
package com.mellenor.realtimeptt.feature.settings

data class EmergencySosSettings(
    val flashAlarmEnabled: Boolean = false,
    val photoCaptureEnabled: Boolean = false,
)
