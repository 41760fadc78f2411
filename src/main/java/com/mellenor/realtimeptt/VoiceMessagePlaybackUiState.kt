/*
 * Holds which voice message is loading or playing, plus playback error text.
 */
package com.mellenor.realtimeptt

data class VoiceMessagePlaybackUiState(
    val loadingMessageId: String = "",
    val playingMessageId: String = "",
    val errorMessage: String = ""
)
