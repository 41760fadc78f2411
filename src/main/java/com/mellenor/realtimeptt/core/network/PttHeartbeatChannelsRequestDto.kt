package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Multi-channel heartbeat request: renews every channel in `channel_ids` at once. */
@Serializable
data class PttHeartbeatChannelsRequestDto(
    @SerialName("channel_ids") val channelIds: List<String> = emptyList(),
)
