/*
 * Wraps a JSON body whose required conversation field decodes as a ConversationDto.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class ConversationMutationResponseDto(
    val conversation: ConversationDto,
)
