/*
 * Request body for a chat call that carries one message or a list of messages.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so any field may be left out when constructing the request.
 */
@Serializable
data class AiChatRequestDto(
    val message: String = "",
    val messages: List<AiProviderMessageDto> = emptyList(),
    val channel: String = "android",
    @SerialName("enable_tools") val enableTools: Boolean = false,
)
