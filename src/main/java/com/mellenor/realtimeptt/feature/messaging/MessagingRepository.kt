/*
 * Suspending data-access contract for messaging: listing conversations and messages, opening
 * direct chats, sending text, voice and location messages, reporting and reading locations, and
 * paging a realtime sync event stream.
 */
package com.mellenor.realtimeptt.feature.messaging

import java.io.File
import java.io.IOException

interface MessagingRepository {
    suspend fun listConversations(): List<ConversationSummary>

    suspend fun listMessages(conversationId: String, limit: Int = 80): List<MessageSummary>

    /**
     * Returns one page of sync events, with items and a nextAfter value; at most limit items are
     * asked for, 200 by default.
     */
    suspend fun listSyncEvents(after: Long, limit: Int = 200): RealtimeSyncPageSummary

    suspend fun createDirectConversation(peerUserId: String): ConversationSummary

    suspend fun sendTextMessage(
        conversationId: String,
        text: String,
        recallAfterSeconds: Int = 0,
    ): MessageSummary

    suspend fun sendVoiceMessage(
        conversationId: String,
        file: File,
        durationMs: Int,
        mimeType: String = "audio/mp4",
    ): MessageSummary

    suspend fun sendLocationMessage(
        conversationId: String,
        fix: LocationFixSummary,
        label: String = "",
        address: String = "",
    ): MessageSummary

    suspend fun reportLocation(fix: LocationFixSummary): LocationReportSummary

    /**
     * The nullable return lets callers receive no location, unlike getUserLatestLocation.
     */
    suspend fun getOwnLatestLocation(): LocationReportSummary?

    suspend fun getLocationConfig(): TiandituLocationConfigSummary

    suspend fun getUserLatestLocation(userId: String): LocationReportSummary

    suspend fun reportLocationStatus(status: LocationStatusSummary)

    @Throws(IOException::class)
    suspend fun downloadVoiceMessage(downloadUrl: String): ByteArray
}
