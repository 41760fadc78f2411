/*
 * Describes a call's media settings, read from or written to JSON with kotlinx.serialization under
 * snake_case key names.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only call_id is required; any missing key takes its default, such as an empty ice_servers list.
 */
@Serializable
data class VoiceCallMediaConfigDto(
    @SerialName("call_id") val callId: String,
    @SerialName("media_profile") val mediaProfile: String = "audio",
    @SerialName("max_participants") val maxParticipants: Int = 0,
    @SerialName("recording_required") val recordingRequired: Boolean = false,
    @SerialName("recording_notice") val recordingNotice: String = "",
    @SerialName("recording_retention_days") val recordingRetentionDays: Int = 0,
    @SerialName("ice_servers") val iceServers: List<PttIceServerDto> = emptyList(),
)
