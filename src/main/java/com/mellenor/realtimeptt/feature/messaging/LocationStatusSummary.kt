/*
 * Holds one snapshot of location status as a data class: permission and provider flags, the latest
 * fix, satellite signal figures, battery and network state, and error details, with value equality
 * and copy.
 */
package com.mellenor.realtimeptt.feature.messaging

/**
 * Status, mode, the six Boolean flags and capturedAt have no defaults and must be passed; every
 * later field defaults to an empty string, null or false, so callers can leave them out.
 */
data class LocationStatusSummary(
    val status: String,
    val mode: String,
    val activeTrackingEnabled: Boolean,
    val permissionGranted: Boolean,
    val locationEnabled: Boolean,
    val gpsProviderEnabled: Boolean,
    val networkProviderEnabled: Boolean,
    val passiveProviderEnabled: Boolean,
    val provider: String = "",
    val lastFixProvider: String = "",
    val lastFixCapturedAt: String = "",
    val lastFixAccuracyM: Double? = null,
    val lastFixAgeMs: Long? = null,
    val isMockLocation: Boolean = false,
    val satelliteCount: Int? = null,
    val usedInFixCount: Int? = null,
    val hasAlmanacCount: Int? = null,
    val hasEphemerisCount: Int? = null,
    val cn0MeanDbHz: Double? = null,
    val top4Cn0MeanDbHz: Double? = null,
    val ttffMs: Long? = null,
    val batteryLevelPct: Double? = null,
    val batteryCharging: Boolean? = null,
    val networkType: String = "",
    val errorCode: String = "",
    val errorMessage: String = "",
    val capturedAt: String
)
