/*
 * Serializable reply holding the created message plus an optional conversation event.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateMessageResponseDto(
    val message: MessageDto,
    val event: ConversationEventDto? = null,
)
