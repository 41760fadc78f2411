/*
 * Decodes the server's reply to starting an emergency SOS, mapping snake_case JSON keys onto
 * properties.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only locationStatus and location may be missing from the JSON; decoding fails without any of the
 * others.
 */
@Serializable
data class StartEmergencySosResponseDto(
    @SerialName("sos_id")
    val sosId: String,
    @SerialName("channel_id")
    val channelId: String,
    @SerialName("duration_ms")
    val durationMs: Long,
    @SerialName("expires_at")
    val expiresAt: String,
    @SerialName("location_status")
    val locationStatus: String = "",
    val location: LocationReportDto? = null,
    val event: EmergencyEventDto,
)
