/*
 * Describes one conversation as decoded from JSON, with snake_case keys mapped onto camelCase
 * properties through SerialName.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and kind have to be present; any other missing key takes its default, which is an empty
 * string, 0, null or an empty list.
 */
@Serializable
data class ConversationDto(
  val id: String,
  val kind: String,
  val title: String = "",
  @SerialName("created_by_user_id")
  val createdByUserId: String = "",
  @SerialName("created_at")
  val createdAt: String = "",
  @SerialName("last_event_sequence")
  val lastEventSequence: Long = 0,
  @SerialName("last_event_at")
  val lastEventAt: String = "",
  @SerialName("last_message")
  val lastMessage: MessageDto? = null,
  val members: List<ConversationMemberDto> = emptyList(),
)
