/*
 * Holds a voice-call media-session reply decoded by kotlinx.serialization, carrying the call and
 * session ids, recording terms, a session-description answer and ICE servers.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only callId, mediaSessionId and answer lack defaults, so decoding fails when any is absent;
 * other missing keys fall back, e.g. no ice_servers gives an empty list.
 */
@Serializable
data class CreateVoiceCallMediaSessionResponseDto(
    @SerialName("call_id")
    val callId: String,
    @SerialName("media_session_id")
    val mediaSessionId: String,
    @SerialName("media_profile")
    val mediaProfile: String = "audio",
    @SerialName("max_participants")
    val maxParticipants: Int = 0,
    @SerialName("trickle_enabled")
    val trickleEnabled: Boolean = false,
    @SerialName("recording_required")
    val recordingRequired: Boolean = false,
    @SerialName("recording_notice")
    val recordingNotice: String = "",
    @SerialName("recording_retention_days")
    val recordingRetentionDays: Int = 0,
    val answer: SessionDescriptionDto,
    @SerialName("ice_servers")
    val iceServers: List<PttIceServerDto> = emptyList(),
)
