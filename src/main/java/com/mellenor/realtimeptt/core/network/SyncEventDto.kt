/*
 * Models one sync event decoded from JSON, mapping snake_case keys to properties.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Defaults let absent keys decode as 0, empty strings or a null payload.
 */
@Serializable
data class SyncEventDto(
    val sequence: Long = 0,
    val scope: String = "",
    @SerialName("conversation_id") val conversationId: String = "",
    val type: String = "",
    @SerialName("actor_user_id") val actorUserId: String = "",
    val payload: JsonObject? = null,
    @SerialName("created_at") val createdAt: String = "",
)
