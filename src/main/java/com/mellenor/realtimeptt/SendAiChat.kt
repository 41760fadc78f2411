/*
 * Sends one AI chat message and keeps the aiMode chat state in step with the request. The user's
 * message is added and the busy flag set before the network call. On success the reply is added
 * and busy is cleared. On failure busy is cleared and an error text is set. Each change goes
 * through update, so it builds on the latest state and not on a copy taken at launch.
 */
package com.mellenor.realtimeptt

import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

fun PTTAppViewModel.sendAiChat(message: String) {
    viewModelScope.launch {
        val userMessage = AiChatMessageUi(
            "user",
            message
        )
        // The input is cleared and the user message is shown before the request, so the prompt
        // appears at once. Any earlier error is also cleared.
        mutableUiState.update { state ->
            state.copy(
                aiMode = state.aiMode.copy(
                    chatInput = "",
                    chatBusy = true,
                    chatMessages = state.aiMode.chatMessages + userMessage,
                    chatError = ""
                )
            )
        }
        runCatching {
            aiRepository.sendChat(message, "android", false)
        }.onSuccess { response ->
            val assistant = AiChatMessageUi(
                "assistant",
                response.content.ifBlank { "AI assistant returned no text." }
            )
            // A blank reply is replaced by fixed text, so every successful request adds exactly
            // one assistant message.
            mutableUiState.update { state ->
                state.copy(
                    aiMode = state.aiMode.copy(
                        chatBusy = false,
                        chatMessages = state.aiMode.chatMessages + assistant,
                        chatError = ""
                    )
                )
            }
        }.onFailure { error ->
            if (error is CancellationException) return@onFailure
            // The user's message stays in chatMessages without a reply. The error text comes from
            // productSafeErrorMessage, with ai_mode_status_unavailable as its fallback.
            mutableUiState.update { state ->
                state.copy(
                    aiMode = state.aiMode.copy(
                        chatBusy = false,
                        chatError = appContext.productSafeErrorMessage(
                            error,
                            ProductErrorContext.AI,
                            R.string.ai_mode_status_unavailable
                        )
                    )
                )
            }
        }
    }
}
