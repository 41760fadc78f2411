/*
 * Holds a single diagnostics-upload switch, which is off by default.
 */
package com.mellenor.realtimeptt.feature.settings

data class DeviceDiagnosticsSettings(
    val uploadEnabled: Boolean = false,
)
