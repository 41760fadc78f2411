/*
 * Holds one location status report as a kotlinx.serialization data class, where each @SerialName
 * maps a snake_case JSON key onto a camelCase property. Every property has a default value, so a
 * JSON object that lacks a key still decodes, and that property takes its default. Timestamps such
 * as capturedAt and receivedAt stay as plain strings, and this class never parses them.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Text fields default to an empty string and flags default to false, so a missing key reads the
 * same as an empty or false value. The GNSS, accuracy, age, time-to-fix and battery fields are
 * nullable and default to null, which keeps "not reported" apart from a real reading of zero. The
 * metadata field keeps its content as an untyped JsonObject tree.
 */
@Serializable
data class LocationStatusReportDto(
    val id: String = "",
    @SerialName("tenant_id") val tenantId: String = "",
    @SerialName("user_id") val userId: String = "",
    @SerialName("user_handle") val userHandle: String = "",
    @SerialName("user_display_name") val userDisplayName: String = "",
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("device_label") val deviceLabel: String = "",
    @SerialName("app_version_name") val appVersionName: String = "",
    @SerialName("app_version_code") val appVersionCode: Int = 0,
    val status: String = "",
    val mode: String = "",
    @SerialName("active_tracking_enabled") val activeTrackingEnabled: Boolean = false,
    @SerialName("permission_granted") val permissionGranted: Boolean = false,
    @SerialName("location_enabled") val locationEnabled: Boolean = false,
    @SerialName("gps_provider_enabled") val gpsProviderEnabled: Boolean = false,
    @SerialName("network_provider_enabled") val networkProviderEnabled: Boolean = false,
    @SerialName("passive_provider_enabled") val passiveProviderEnabled: Boolean = false,
    val provider: String = "",
    @SerialName("last_fix_provider") val lastFixProvider: String = "",
    @SerialName("last_fix_captured_at") val lastFixCapturedAt: String = "",
    @SerialName("last_fix_accuracy_m") val lastFixAccuracyM: Double? = null,
    @SerialName("last_fix_age_ms") val lastFixAgeMs: Long? = null,
    @SerialName("is_mock_location") val isMockLocation: Boolean = false,
    @SerialName("satellite_count") val satelliteCount: Int? = null,
    @SerialName("used_in_fix_count") val usedInFixCount: Int? = null,
    @SerialName("has_almanac_count") val hasAlmanacCount: Int? = null,
    @SerialName("has_ephemeris_count") val hasEphemerisCount: Int? = null,
    @SerialName("cn0_mean_dbhz") val cn0MeanDbHz: Double? = null,
    @SerialName("top4_cn0_mean_dbhz") val top4Cn0MeanDbHz: Double? = null,
    @SerialName("ttff_ms") val ttffMs: Long? = null,
    @SerialName("battery_level_pct") val batteryLevelPct: Double? = null,
    @SerialName("battery_charging") val batteryCharging: Boolean? = null,
    @SerialName("network_type") val networkType: String = "",
    @SerialName("error_code") val errorCode: String = "",
    @SerialName("error_message") val errorMessage: String = "",
    @SerialName("captured_at") val capturedAt: String = "",
    @SerialName("received_at") val receivedAt: String = "",
    val metadata: JsonObject? = null,
)
