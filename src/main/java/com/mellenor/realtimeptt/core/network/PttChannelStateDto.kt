/*
 * Decodes one channel snapshot together with its members, active sessions, online count and floor
 * state.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only channel is required: missing lists decode as empty, and a missing count or floor decodes as
 * null.
 */
@Serializable
data class PttChannelStateDto(
    val channel: PttChannelDto,
    val members: List<PttChannelMemberDto> = emptyList(),
    @SerialName("active_sessions")
    val activeSessions: List<PttSessionPresenceDto> = emptyList(),
    @SerialName("online_count")
    val onlineCount: Int? = null,
    val floor: PttFloorStateDto? = null,
)
