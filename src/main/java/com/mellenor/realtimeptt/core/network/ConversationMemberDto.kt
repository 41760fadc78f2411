/*
 * Holds one conversation member decoded from JSON, with @SerialName mapping the snake_case keys to
 * Kotlin properties.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only userId must be present; any absent field decodes as an empty string.
 */
@Serializable
data class ConversationMemberDto(
    @SerialName("user_id") val userId: String,
    val handle: String = "",
    @SerialName("login_code") val loginCode: String = "",
    @SerialName("display_name") val displayName: String = "",
    val role: String = "",
    @SerialName("joined_at") val joinedAt: String = "",
)
