/*
 * Suspending contract for fetching capabilities and sending one chat message.
 */
package com.mellenor.realtimeptt.feature.ai

interface AiRepository {
    suspend fun getCapabilities(): AiCapabilitiesSummary
    suspend fun sendChat(message: String, channel: String = "android", enableTools: Boolean = false): AiChatResultSummary
}
