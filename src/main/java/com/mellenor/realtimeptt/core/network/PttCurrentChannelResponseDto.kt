/*
 * Serializable wrapper holding one required channel object under the key "channel".
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PttCurrentChannelResponseDto(
    val channel: PttChannelDto
)
