package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

/** ACK payload of a channel heartbeat (only ok). */
@Serializable
data class PttHeartbeatAckDto(
    val ok: Boolean = false,
)
