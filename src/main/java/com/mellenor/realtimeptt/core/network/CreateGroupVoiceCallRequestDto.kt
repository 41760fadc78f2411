/*
 * Request body to start a group voice call; participant IDs serialize under the key
 * participant_user_ids, and the title defaults to empty.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateGroupVoiceCallRequestDto(
    @SerialName("participant_user_ids")
    val participantUserIds: List<String>,
    val title: String = "",
)
