package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One location fix as sent in location reports, location messages and SOS starts. Wire names follow
 * LocationReportDto, which echoes them back.
 */
@Serializable
data class LocationFixRequestDto(
    @SerialName("device_label") val deviceLabel: String = "",
    @SerialName("app_version_name") val clientVersion: String = "",
    @SerialName("app_version_code") val clientBuild: Int = 0,
    val provider: String = "",
    val latitude: Double,
    val longitude: Double,
    @SerialName("altitude_m") val altitudeM: Double? = null,
    @SerialName("accuracy_m") val accuracyM: Double = 0.0,
    @SerialName("vertical_accuracy_m") val verticalAccuracyM: Double? = null,
    @SerialName("bearing_deg") val bearingDeg: Double? = null,
    @SerialName("speed_mps") val speedMps: Double? = null,
    @SerialName("is_mock_location") val isMockLocation: Boolean = false,
    @SerialName("captured_at") val capturedAt: String = "",
)
