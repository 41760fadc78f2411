/*
 * Describes one conversation event decoded from JSON, mapping snake_case keys to properties; each
 * field has a default, so missing keys still decode.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The payload stays an untyped JsonObject, and is null when the key is absent.
 */
@Serializable
data class ConversationEventDto(
    val sequence: Long = 0,
    @SerialName("conversation_id") val conversationId: String = "",
    val type: String = "",
    @SerialName("actor_user_id") val actorUserId: String = "",
    val payload: JsonObject? = null,
    @SerialName("created_at") val createdAt: String = "",
)
