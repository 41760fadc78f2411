/*
 * Holds one chat message decoded by kotlinx.serialization from snake_case JSON keys, with text and
 * optional voice and location assets.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, conversation_id, sender_user_id and kind are required when decoding; any other missing
 * key falls back to an empty string, false or null.
 */
@Serializable
data class MessageDto(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_user_id") val senderUserId: String,
    @SerialName("sender_handle") val senderHandle: String = "",
    @SerialName("sender_display_name") val senderDisplayName: String = "",
    val kind: String,
    val text: String = "",
    val voice: VoiceMessageAssetDto? = null,
    val location: LocationMessageAssetDto? = null,
    @SerialName("created_at") val createdAt: String = "",
    val recalled: Boolean = false,
    @SerialName("recalled_at") val recalledAt: String? = null,
    @SerialName("recall_reason") val recallReason: String = "",
)
