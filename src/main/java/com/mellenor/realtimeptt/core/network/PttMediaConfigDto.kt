/*
 * Decodes a channel's media settings: the channel_id key is required, while an absent ice_servers
 * key yields an empty list.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PttMediaConfigDto(
    @SerialName("channel_id") val channelId: String,
    @SerialName("ice_servers") val iceServers: List<PttIceServerDto> = emptyList(),
)
