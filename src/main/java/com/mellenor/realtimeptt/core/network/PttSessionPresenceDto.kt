/*
 * Holds one user's presence in a session, decoded by kotlinx.serialization with snake_case JSON
 * keys mapped onto properties.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only login_code may be missing from the payload, since it defaults to an empty string; any other
 * absent key makes decoding fail.
 */
@Serializable
data class PttSessionPresenceDto(
    @SerialName("session_id") val sessionId: String,
    @SerialName("user_id") val userId: String,
    val handle: String,
    @SerialName("login_code") val loginCode: String = "",
    @SerialName("display_name") val displayName: String,
    val state: String,
    @SerialName("joined_at") val joinedAt: String,
    @SerialName("last_heartbeat_at") val lastHeartbeatAt: String,
)
