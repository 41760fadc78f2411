package com.mellenor.realtimeptt

/**
 * What the settings screen shows about the app's chances to keep running in the background: the
 * device, its battery-optimization state, whether an OEM background page can be opened and when
 * the runtime last stopped without a clean stop (0 for never).
 */
data class BackgroundProtectionSnapshot(
    val manufacturer: String = "",
    val model: String = "",
    val batteryOptimizationSupported: Boolean = false,
    val batteryOptimizationIgnored: Boolean = false,
    val oemSettingsAvailable: Boolean = false,
    val lastRuntimeIncidentAtMs: Long = 0L,
)
