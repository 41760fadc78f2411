/*
 * Carries one chat reply's session id, message id and text content.
 */
package com.mellenor.realtimeptt.feature.ai

data class AiChatResultSummary(
    val aiSessionId: String = "",
    val messageId: String = "",
    val content: String = ""
)
