/*
 * Same one-field shape as the conversation request; the id is also encoded as peer_user_id.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateDirectPttChannelRequestDto(
    @SerialName("peer_user_id")
    val peerUserId: String,
)
