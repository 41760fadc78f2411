/*
 * Holds one event record that kotlinx.serialization maps from snake_case JSON keys.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only type, channel_id and created_at; any other missing field becomes an empty
 * string or null.
 */
@Serializable
data class PttEventDto(
    val type: String,
    @SerialName("channel_id") val channelId: String,
    @SerialName("actor_user_id") val actorUserId: String = "",
    @SerialName("session_id") val sessionId: String = "",
    val reason: String = "",
    @SerialName("created_at") val createdAt: String,
    val state: PttChannelStateDto? = null,
)
