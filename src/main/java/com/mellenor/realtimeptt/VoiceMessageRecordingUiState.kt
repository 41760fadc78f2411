/*
 * Holds voice-message recording state: recording and uploading flags, elapsed time and error text.
 */
package com.mellenor.realtimeptt

data class VoiceMessageRecordingUiState(
    val recording: Boolean = false,
    val uploading: Boolean = false,
    val elapsedMs: Long = 0L,
    val errorMessage: String = ""
)
