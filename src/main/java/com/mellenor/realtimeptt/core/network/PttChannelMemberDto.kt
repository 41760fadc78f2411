/*
 * Decodes one channel member from JSON via kotlinx.serialization, mapping the snake_case keys onto
 * properties.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so any absent key makes decoding fail.
 */
@Serializable
data class PttChannelMemberDto(
    @SerialName("user_id")
    val userId: String,
    val handle: String,
    @SerialName("display_name")
    val displayName: String,
    val role: String,
    @SerialName("joined_at")
    val joinedAt: String,
)
