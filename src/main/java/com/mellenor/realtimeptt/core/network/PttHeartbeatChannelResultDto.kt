package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 多频道心跳中单个频道的逐项结果。 */
@Serializable
data class PttHeartbeatChannelResultDto(
    @SerialName("channel_id") val channelId: String,
    val ok: Boolean = false,
    val code: String = "",
    val message: String = "",
)
