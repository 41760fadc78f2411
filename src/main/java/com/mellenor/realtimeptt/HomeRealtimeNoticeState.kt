/*
 * Immutable notice text, conversation id and fallback title, each defaulting to empty.
 */
package com.mellenor.realtimeptt

data class HomeRealtimeNoticeState(
    val text: String = "",
    val conversationId: String = "",
    val fallbackTitle: String = "",
)
