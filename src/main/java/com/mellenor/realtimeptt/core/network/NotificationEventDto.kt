/*
 * Holds one notification event decoded from JSON, mapping snake_case keys to properties; every
 * field has a default, so absent keys decode as zero, empty or null.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The payload stays a raw JsonObject with no fixed schema, and is null when missing.
 */
@Serializable
data class NotificationEventDto(
    val id: Long = 0,
    val sequence: Long = 0,
    @SerialName("recipient_user_id") val recipientUserId: String = "",
    @SerialName("conversation_id") val conversationId: String = "",
    @SerialName("message_id") val messageId: String = "",
    @SerialName("reminder_id") val reminderId: String = "",
    val type: String = "",
    val payload: JsonObject? = null,
    @SerialName("created_at") val createdAt: String = ""
)
