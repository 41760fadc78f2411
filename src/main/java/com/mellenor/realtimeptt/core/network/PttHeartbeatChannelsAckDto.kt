package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

/** 多频道心跳 ACK：逐频道结果在 `results`。 */
@Serializable
data class PttHeartbeatChannelsAckDto(
    val ok: Boolean = false,
    val results: List<PttHeartbeatChannelResultDto> = emptyList(),
)
