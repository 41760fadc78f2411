/*
 * Wraps a channel state under a single top-level "state" JSON key.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PttStateResponseDto(
    val state: PttChannelStateDto,
)
