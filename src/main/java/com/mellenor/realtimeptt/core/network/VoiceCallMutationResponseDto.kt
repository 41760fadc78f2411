/*
 * Holds a call and an optional event; JSON without an event key decodes with event set to null.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class VoiceCallMutationResponseDto(
    val call: VoiceCallDto,
    val event: VoiceCallEventDto? = null,
)
