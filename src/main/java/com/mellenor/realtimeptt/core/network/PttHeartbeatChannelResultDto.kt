package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The result for one channel of a multi-channel heartbeat. */
@Serializable
data class PttHeartbeatChannelResultDto(
    @SerialName("channel_id") val channelId: String,
    val ok: Boolean = false,
    val code: String = "",
    val message: String = "",
)
