/*
 * Holds a decoded media-session reply, with @SerialName mapping snake_case JSON keys onto the
 * properties.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if channel_id, role, session_id or answer is missing; other absent keys fall back
 * to false, null or an empty server list.
 */
@Serializable
data class CreatePttMediaSessionResponseDto(
    @SerialName("channel_id") val channelId: String,
    val role: String,
    val standby: Boolean = false,
    @SerialName("attempt_id") val attemptId: String? = null,
    @SerialName("session_id") val sessionId: String,
    @SerialName("burst_id") val burstId: String? = null,
    @SerialName("lease_version") val leaseVersion: Long? = null,
    @SerialName("trickle_enabled") val trickleEnabled: Boolean = false,
    val answer: SessionDescriptionDto,
    @SerialName("ice_servers") val iceServers: List<PttIceServerDto> = emptyList(),
)
