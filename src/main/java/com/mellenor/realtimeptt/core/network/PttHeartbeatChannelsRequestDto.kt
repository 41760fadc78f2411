package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 多频道心跳请求：一次为 `channel_ids` 中的每个频道续期。 */
@Serializable
data class PttHeartbeatChannelsRequestDto(
    @SerialName("channel_ids") val channelIds: List<String> = emptyList(),
)
