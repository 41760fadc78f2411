/*
 * Serializable pair of a channel state and an event; decoding fails if either field is missing.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PttCommandResponseDto(
    val state: PttChannelStateDto,
    val event: PttEventDto
)
