/*
 * Holds one voice call event decoded from JSON, mapping snake_case keys onto properties.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only type and call_id are required; absent fields default to empty strings or a null call.
 */
@Serializable
data class VoiceCallEventDto(
    val type: String,
    @SerialName("call_id") val callId: String,
    @SerialName("actor_user_id") val actorUserId: String = "",
    val reason: String = "",
    @SerialName("created_at") val createdAt: String = "",
    val call: VoiceCallDto? = null
)
