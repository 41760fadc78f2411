/*
 * Defines the JSON shape of a location status report: device and app identity, location settings,
 * the last fix, satellite signal figures, battery, network and error details. Kotlin property
 * names map to snake_case keys through SerialName, and metadata carries arbitrary extra JSON.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only status lacks a default, so decoding JSON without a "status" key fails, while any other
 * missing key takes its default. Empty string, false or null stand for "not reported". Whether
 * those defaults are written when encoding depends on the Json instance's encodeDefaults setting,
 * which is off by default, so they may be left out of the output entirely.
 */
@Serializable
data class LocationStatusReportRequestDto(
    @SerialName("device_label")
    val deviceLabel: String = "",
    @SerialName("app_version_name")
    val appVersionName: String = "",
    @SerialName("app_version_code")
    val appVersionCode: Int = 0,
    val status: String,
    val mode: String = "",
    @SerialName("active_tracking_enabled")
    val activeTrackingEnabled: Boolean = false,
    @SerialName("permission_granted")
    val permissionGranted: Boolean = false,
    @SerialName("location_enabled")
    val locationEnabled: Boolean = false,
    @SerialName("gps_provider_enabled")
    val gpsProviderEnabled: Boolean = false,
    @SerialName("network_provider_enabled")
    val networkProviderEnabled: Boolean = false,
    @SerialName("passive_provider_enabled")
    val passiveProviderEnabled: Boolean = false,
    val provider: String = "",
    @SerialName("last_fix_provider")
    val lastFixProvider: String = "",
    @SerialName("last_fix_captured_at")
    val lastFixCapturedAt: String = "",
    @SerialName("last_fix_accuracy_m")
    val lastFixAccuracyM: Double? = null,
    @SerialName("last_fix_age_ms")
    val lastFixAgeMs: Long? = null,
    @SerialName("is_mock_location")
    val isMockLocation: Boolean = false,
    @SerialName("satellite_count")
    val satelliteCount: Int? = null,
    @SerialName("used_in_fix_count")
    val usedInFixCount: Int? = null,
    @SerialName("has_almanac_count")
    val hasAlmanacCount: Int? = null,
    @SerialName("has_ephemeris_count")
    val hasEphemerisCount: Int? = null,
    @SerialName("cn0_mean_dbhz")
    val cn0MeanDbHz: Double? = null,
    @SerialName("top4_cn0_mean_dbhz")
    val top4Cn0MeanDbHz: Double? = null,
    @SerialName("ttff_ms")
    val ttffMs: Long? = null,
    @SerialName("battery_level_pct")
    val batteryLevelPct: Double? = null,
    @SerialName("battery_charging")
    val batteryCharging: Boolean? = null,
    @SerialName("network_type")
    val networkType: String = "",
    @SerialName("error_code")
    val errorCode: String = "",
    @SerialName("error_message")
    val errorMessage: String = "",
    @SerialName("captured_at")
    val capturedAt: String = "",
    val metadata: JsonObject? = null,
)
