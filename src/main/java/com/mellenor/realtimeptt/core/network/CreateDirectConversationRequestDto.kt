/*
 * Serializable request body holding one peer user id, encoded under the key peer_user_id.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateDirectConversationRequestDto(
    @SerialName("peer_user_id")
    val peerUserId: String,
)
