package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

/** Multi-channel heartbeat ACK: the per-channel results are in `results`. */
@Serializable
data class PttHeartbeatChannelsAckDto(
    val ok: Boolean = false,
    val results: List<PttHeartbeatChannelResultDto> = emptyList(),
)
