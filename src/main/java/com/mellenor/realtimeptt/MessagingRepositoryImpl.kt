/*
 * Adapts RealtimeApiService calls to the messaging repository contract. Each method first checks
 * that the session store holds a non-blank token, then calls one API endpoint. It unwraps the
 * response with requireData or requireNestedList and maps the DTOs to summary types. Location
 * fixes and status reports are converted with the terminal product profile before they are sent.
 * Voice download is the one path that reads the raw HTTP response itself, turning a success into
 * bytes and a failure into an exception.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.ConversationDto
import com.mellenor.realtimeptt.core.network.CreateDirectConversationRequestDto
import com.mellenor.realtimeptt.core.network.CreateLocationMessageRequestDto
import com.mellenor.realtimeptt.core.network.CreateLocationReportRequestDto
import com.mellenor.realtimeptt.core.network.CreateLocationStatusReportRequestDto
import com.mellenor.realtimeptt.core.network.CreateTextMessageRequestDto
import com.mellenor.realtimeptt.core.network.MessageDto
import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.parseApiException
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.core.network.requireNestedList
import com.mellenor.realtimeptt.feature.messaging.ConversationSummary
import com.mellenor.realtimeptt.feature.messaging.LocationFixSummary
import com.mellenor.realtimeptt.feature.messaging.LocationReportSummary
import com.mellenor.realtimeptt.feature.messaging.LocationStatusSummary
import com.mellenor.realtimeptt.feature.messaging.MessageSummary
import com.mellenor.realtimeptt.feature.messaging.MessagingRepository
import com.mellenor.realtimeptt.feature.messaging.RealtimeSyncPageSummary
import com.mellenor.realtimeptt.feature.messaging.TiandituLocationConfigSummary

import java.io.File

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds no mutable state of its own, and each call reads the session store afresh. If the token is
 * cleared between calls, the next call fails with IllegalStateException before any request is
 * made.
 */
internal class MessagingRepositoryImpl(
    private val api: RealtimeApiService,
    private val sessionStore: SessionStore,
    private val json: Json,
    private val terminalProductProfile: TerminalProductProfile,
) : MessagingRepository {
    override suspend fun listConversations(): List<ConversationSummary> {
        // The token is read only to check that it is present, and it is never passed to api. Null,
        // empty and whitespace-only tokens are all rejected.
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.listConversations()
        // The list is pulled out of the response envelope, so an empty list from the server gives
        // an empty result rather than an error.
        return response.requireNestedList(json).map { it.toConversationSummary() }
    }

    override suspend fun createDirectConversation(peerUserId: String): ConversationSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.createDirectConversation(
            CreateDirectConversationRequestDto(peerUserId = peerUserId),
        )
        // The created conversation arrives nested under the envelope's conversation field, not as
        // the data object itself.
        return response.requireData(json).conversation.toConversationSummary()
    }

    override suspend fun listMessages(
        conversationId: String,
        limit: Int,
    ): List<MessageSummary> {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.listConversationMessages(
            conversationId = conversationId,
            limit = limit,
        )
        // Messages keep the order the server returns them in, and limit is passed through without
        // any bounds check here.
        return response.requireNestedList(json).map { it.toMessageSummary() }
    }

    override suspend fun sendTextMessage(
        conversationId: String,
        text: String,
        recallAfterSeconds: Int,
    ): MessageSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.createTextMessage(
            conversationId = conversationId,
            request = CreateTextMessageRequestDto(
                text = text,
                recallAfterSeconds = recallAfterSeconds,
            ),
        )
        // recallAfterSeconds is sent unchanged, so any range rule for it is left to the server.
        return response.requireData(json).message.toMessageSummary()
    }

    override suspend fun sendVoiceMessage(
        conversationId: String,
        file: File,
        durationMs: Int,
        mimeType: String,
    ): MessageSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        // File.length() returns 0 for a missing file, so this rejects both absent and zero-byte
        // recordings before any multipart body is built.
        check(file.exists() && file.length() > 0) { "voice message file is empty" }
        val filePart = MultipartBody.Part.createFormData(
            name = "file",
            filename = file.name,
            body = file.asRequestBody((mimeType.ifBlank { "audio/mp4" }).toMediaType()),
        )
        // Negative durations are clamped, so -250 is sent as the text part "0" and 1500 as "1500".
        val durationPart = durationMs.coerceAtLeast(0).toString()
            .toRequestBody("text/plain".toMediaType())
        val response = api.createVoiceMessage(
            conversationId = conversationId,
            file = filePart,
            durationMs = durationPart,
        )
        return response.requireData(json).message.toMessageSummary()
    }

    override suspend fun downloadVoiceMessage(downloadUrl: String): ByteArray {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        check(downloadUrl.isNotBlank()) { "voice message download URL is empty" }
        // The URL is passed to the service as given, with only a non-blank check.
        val response = api.downloadVoiceMessage(downloadUrl)
        if (response.isSuccessful) {
            // A successful response with no body throws IllegalStateException. A present but empty
            // body returns an empty array.
            return response.body()?.bytes() ?: error("voice message download returned empty body")
        }
        // For non-2xx codes, the error body text (null when absent) and the HTTP code go to
        // parseApiException. The exception it returns is thrown here.
        throw parseApiException(
            payload = response.errorBody()?.string(),
            httpCode = response.code(),
            json = json,
        )
    }

    override suspend fun getLocationConfig(): TiandituLocationConfigSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.getLocationConfig()
        return response.requireData(json).toTiandituLocationConfigSummary()
    }

    override suspend fun reportLocation(fix: LocationFixSummary): LocationReportSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.createLocationReport(
            CreateLocationReportRequestDto(
                location = fix.toLocationFixRequestDto(terminalProductProfile),
            ),
        )
        return response.requireData(json).report.toLocationReportSummary()
    }
    override suspend fun reportLocationStatus(status: LocationStatusSummary) {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.createLocationStatusReport(
            CreateLocationStatusReportRequestDto(
                status = status.toLocationStatusReportRequestDto(terminalProductProfile),
            ),
        )
        // The unwrapped data is discarded. Calling requireData still makes an error response throw
        // instead of being silently ignored.
        response.requireData(json)
    }

    override suspend fun getOwnLatestLocation(): LocationReportSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.getOwnLatestLocation()
        // The location is nested under the envelope's location field, as it is for
        // getUserLatestLocation.
        return response.requireData(json).location.toLocationReportSummary()
    }

    override suspend fun getUserLatestLocation(userId: String): LocationReportSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        // A blank user id is rejected locally so that no request is sent with an empty path value.
        check(userId.isNotBlank()) { "user id is required" }
        val response = api.getUserLatestLocation(userId = userId)
        return response.requireData(json).location.toLocationReportSummary()
    }

    override suspend fun sendLocationMessage(
        conversationId: String,
        fix: LocationFixSummary,
        label: String,
        address: String,
    ): MessageSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.createLocationMessage(
            conversationId = conversationId,
            request = CreateLocationMessageRequestDto(
                location = fix.toLocationFixRequestDto(terminalProductProfile),
                label = label,
                address = address,
            ),
        )
        return response.requireData(json).message.toMessageSummary()
    }

    override suspend fun listSyncEvents(
        after: Long,
        limit: Int,
    ): RealtimeSyncPageSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.listSyncEvents(
            after = after.coerceAtLeast(0L),
            limit = limit,
        )
        return response.requireData(json).toRealtimeSyncPageSummary()
    }
}
