/*
 * Folds each AI realtime runtime state into the view model's UI state, deriving the sending and
 * playing flags from the mode and status strings.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class AiRealtimeStateCollector(private val model: PTTAppViewModel) : FlowCollector<AiRealtimeRuntimeState> {
    override suspend fun emit(value: AiRealtimeRuntimeState) {
        model.mutableUiState.update {
            // For example, mode "push_to_talk" with sendingAudio true gives sending true and
            // playing false. A blank incoming error keeps the previous error message.
            it.copy(aiMode = it.aiMode.copy(
                sending = value.mode == "push_to_talk" && value.sendingAudio,
                playing = value.mode == "realtime_voice" && value.status !in setOf("idle", "error"),
                realtimeState = value,
                errorMessage = value.errorMessage.ifBlank { it.aiMode.errorMessage },
            ))
        }
    }
}
