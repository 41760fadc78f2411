/*
 * Holds one chat message for display as a role string and its text.
 */
package com.mellenor.realtimeptt

data class AiChatMessageUi(
    val role: String,
    val content: String,
)
