package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only user_id is required; joined_at and left_at stay null when absent.
 */
@Serializable
data class VoiceCallParticipantDto(
    @SerialName("user_id") val userId: String,
    val handle: String = "",
    @SerialName("display_name") val displayName: String = "",
    val role: String = "",
    val status: String = "",
    @SerialName("joined_at") val joinedAt: String? = null,
    @SerialName("left_at") val leftAt: String? = null,
    @SerialName("updated_at") val updatedAt: String = "",
)
