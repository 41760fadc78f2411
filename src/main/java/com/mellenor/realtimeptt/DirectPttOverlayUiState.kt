/*
 * Immutable overlay state whose defaults describe a hidden, idle overlay with channel mode
 * "direct".
 */
package com.mellenor.realtimeptt

/**
 * As a data class, changes are made with copy(), which keeps every field not named.
 */
data class DirectPttOverlayUiState(
    val visible: Boolean = false,
    val peerUserId: String = "",
    val title: String = "",
    val conversationId: String = "",
    val channelId: String = "",
    val channelMode: String = "direct",
    val returnChannelId: String = "",
    val source: String = "",
    val preparing: Boolean = false,
    val switchPrompt: Boolean = false,
    val expiresAtElapsedMs: Long = 0L,
    val errorMessage: String = ""
)
