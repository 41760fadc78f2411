/*
 * Holds one location report in the JSON shape used on the wire, with kotlinx.serialization mapping
 * the snake_case keys onto camelCase properties. Because every property has a default, decoding
 * still succeeds when a key is missing: strings become empty, numbers zero, and optional readings
 * null.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Altitude, vertical accuracy, bearing and speed are nullable, so an absent reading stays distinct
 * from a real zero. Latitude, longitude and accuracy instead default to 0.0. Metadata is kept as
 * an untyped JsonObject.
 */
@Serializable
data class LocationReportDto(
    val id: String = "",
    @SerialName("tenant_id") val tenantId: String = "",
    @SerialName("user_id") val userId: String = "",
    @SerialName("user_handle") val userHandle: String = "",
    @SerialName("user_display_name") val userDisplayName: String = "",
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("device_label") val deviceLabel: String = "",
    @SerialName("app_version_name") val appVersionName: String = "",
    @SerialName("app_version_code") val appVersionCode: Int = 0,
    val provider: String = "",
    val source: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    @SerialName("altitude_m") val altitudeM: Double? = null,
    @SerialName("accuracy_m") val accuracyM: Double = 0.0,
    @SerialName("vertical_accuracy_m") val verticalAccuracyM: Double? = null,
    @SerialName("bearing_deg") val bearingDeg: Double? = null,
    @SerialName("speed_mps") val speedMps: Double? = null,
    @SerialName("is_mock_location") val isMockLocation: Boolean = false,
    @SerialName("captured_at") val capturedAt: String = "",
    @SerialName("received_at") val receivedAt: String = "",
    @SerialName("trust_level") val trustLevel: String = "",
    @SerialName("validation_code") val validationCode: String = "",
    val metadata: JsonObject? = null,
    @SerialName("tenant_name") val tenantName: String = "",
    @SerialName("updated_at") val updatedAt: String = ""
)
