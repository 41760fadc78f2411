/*
 * Describes an SOS event whose JSON form kotlinx.serialization maps from snake_case keys onto
 * these Kotlin properties.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only type, sos_id and channel_id; any other absent key falls back to an empty
 * string, a zero duration or a null location, so callers must treat those defaults as missing
 * data.
 */
@Serializable
data class EmergencyEventDto(
    val type: String,
    @SerialName("sos_id") val sosId: String,
    @SerialName("channel_id") val channelId: String,
    @SerialName("actor_user_id") val actorUserId: String = "",
    @SerialName("actor_session_id") val actorSessionId: String = "",
    @SerialName("actor_handle") val actorHandle: String = "",
    @SerialName("actor_display_name") val actorDisplayName: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
    @SerialName("duration_ms") val durationMs: Long = 0,
    val reason: String = "",
    @SerialName("location_status") val locationStatus: String = "",
    val location: LocationReportDto? = null,
)
