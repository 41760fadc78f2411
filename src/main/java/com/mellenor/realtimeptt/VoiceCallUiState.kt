/*
 * Immutable UI state for voice calls; the defaults describe an empty call list, no current call,
 * no error text and every flag off.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.model.VoiceCallSummary

data class VoiceCallUiState(
    val activeCalls: List<VoiceCallSummary> = emptyList(),
    val currentCallId: String = "",
    val loading: Boolean = false,
    val actionInProgress: Boolean = false,
    val mediaStatus: String = "",
    val speakerEnabled: Boolean = false,
    val errorMessage: String = "",
)
