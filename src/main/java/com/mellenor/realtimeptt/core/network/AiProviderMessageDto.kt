/*
 * One role-and-content message; both fields lack defaults, so decoding requires them.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AiProviderMessageDto(
    val role: String,
    val content: String
)
