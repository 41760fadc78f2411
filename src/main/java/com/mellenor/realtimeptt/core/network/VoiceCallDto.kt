package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; other missing keys decode to their defaults.
 */
@Serializable
data class VoiceCallDto(
    val id: String,
    @SerialName("call_mode") val callMode: String = "",
    @SerialName("media_profile") val mediaProfile: String = "audio",
    val status: String = "",
    val title: String = "",
    @SerialName("created_by_user_id") val createdByUserId: String = "",
    @SerialName("max_participants") val maxParticipants: Int = 0,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("ended_at") val endedAt: String? = null,
    @SerialName("end_reason") val endReason: String = "",
    @SerialName("recording_required") val recordingRequired: Boolean = false,
    @SerialName("recording_notice") val recordingNotice: String = "",
    @SerialName("recording_retention_days") val recordingRetentionDays: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
    val participants: List<VoiceCallParticipantDto> = emptyList(),
)
