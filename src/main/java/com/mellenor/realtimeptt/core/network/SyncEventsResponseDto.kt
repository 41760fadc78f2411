/*
 * Decodes a batch of sync events plus count and next_after; absent keys default to empty or zero.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncEventsResponseDto(
    val items: List<SyncEventDto> = emptyList(),
    val count: Int = 0,
    @SerialName("next_after") val nextAfter: Long = 0,
)
