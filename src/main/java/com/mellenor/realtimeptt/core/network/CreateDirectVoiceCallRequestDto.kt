/*
 * One-field request body whose id is encoded under callee_user_id rather than peer_user_id.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateDirectVoiceCallRequestDto(
    @SerialName("callee_user_id")
    val calleeUserId: String,
)
