/*
 * Holds what an attempt to open the system installer achieved, as independent boolean flags.
 */
package com.mellenor.realtimeptt

data class AppUpdateInstallResult(
    val installerLaunched: Boolean,
    val installPermissionRequired: Boolean,
    val installPermissionSettingsUnavailable: Boolean = false,
    val installerUnavailable: Boolean = false,
)
