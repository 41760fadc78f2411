/*
 * Implements AiRepository over the remote API: each call first requires a non-blank token from the
 * session store, then sends the request, unwraps the response with requireData using the shared
 * Json, and maps it to a summary type.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.AiChatRequestDto
import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.feature.ai.AiCapabilitiesSummary
import com.mellenor.realtimeptt.feature.ai.AiChatResultSummary
import com.mellenor.realtimeptt.feature.ai.AiRepository

import kotlinx.serialization.json.Json

internal class AiRepositoryImpl(
    private val api: RealtimeApiService,
    private val sessionStore: SessionStore,
    private val json: Json,
) : AiRepository {

    override suspend fun getCapabilities(): AiCapabilitiesSummary {
        val token = sessionStore.currentToken()
        check(!token.isNullOrBlank()) { "authentication required" }

        return api.getAiCapabilities().requireData(json).toAiCapabilitiesSummary()
    }

    override suspend fun sendChat(
        message: String,
        channel: String,
        enableTools: Boolean,
    ): AiChatResultSummary {
        val token = sessionStore.currentToken()
        check(!token.isNullOrBlank()) { "authentication required" }

        val normalizedMessage = message.trim()
        // Trimming happens before the blank check, so a message of only spaces fails with
        // IllegalStateException instead of being sent empty.
        check(normalizedMessage.isNotBlank()) { "message is required" }

        // A blank channel falls back to "android": "  " becomes "android", while " web " becomes
        // "web".
        val normalizedChannel = channel.trim().ifBlank { "android" }
        return api.createAiChat(
            AiChatRequestDto(
                message = normalizedMessage,
                channel = normalizedChannel,
                enableTools = enableTools,
            ),
        ).requireData(json).toAiChatResultSummary()
    }
}
