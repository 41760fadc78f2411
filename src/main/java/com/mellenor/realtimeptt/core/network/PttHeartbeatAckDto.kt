package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

/** 频道心跳的 ACK 载荷（仅含 ok）。 */
@Serializable
data class PttHeartbeatAckDto(
    val ok: Boolean = false,
)
