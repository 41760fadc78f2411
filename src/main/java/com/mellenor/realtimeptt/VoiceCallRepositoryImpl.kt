/*
 * Carries out voice-call operations by sending requests through the API service and turning the
 * response payloads into the app's call and media models. Before any request, every method checks
 * that the session store holds a non-blank token. Most responses are unwrapped with requireData or
 * requireNestedList using the shared Json instance, and calls are converted with
 * toVoiceCallSummary. A media session is opened by sending a local SDP offer and getting back the
 * server's answer plus ICE servers, and is later closed by its call and session ids.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.model.VoiceCallSummary
import com.mellenor.realtimeptt.core.network.CreateDirectVoiceCallRequestDto
import com.mellenor.realtimeptt.core.network.CreateGroupVoiceCallRequestDto
import com.mellenor.realtimeptt.core.network.CreateVoiceCallMediaSessionRequestDto
import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.SessionDescriptionDto
import com.mellenor.realtimeptt.core.network.parseApiException
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.core.network.requireNestedList
import com.mellenor.realtimeptt.feature.calling.CallSessionDescription
import com.mellenor.realtimeptt.feature.calling.VoiceCallMediaConfigSummary
import com.mellenor.realtimeptt.feature.calling.VoiceCallMediaSessionSummary
import com.mellenor.realtimeptt.feature.calling.VoiceCallRepository

import kotlinx.serialization.json.Json

class VoiceCallRepositoryImpl(
    private val api: RealtimeApiService,
    private val sessionStore: SessionStore,
    private val json: Json,
) : VoiceCallRepository {
    override suspend fun listActiveVoiceCalls(): List<VoiceCallSummary> {
        // check throws IllegalStateException with the message "authentication required" when the
        // token is null, empty or only whitespace. The same guard opens every method, so no
        // request is sent without a token.
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        // requireNestedList unwraps the listing with json, and each element is converted to a
        // VoiceCallSummary. An empty listing gives an empty list.
        return api.listActiveVoiceCalls().requireNestedList(json).map { it.toVoiceCallSummary() }
    }

    override suspend fun createDirectVoiceCall(calleeUserId: String): VoiceCallSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        // The created call sits under the call field of the unwrapped payload, which is the same
        // shape the group, answer, decline and hangup responses use.
        return api.createDirectVoiceCall(CreateDirectVoiceCallRequestDto(calleeUserId = calleeUserId)).requireData(json).call.toVoiceCallSummary()
    }

    override suspend fun createGroupVoiceCall(participantUserIds: List<String>, title: String): VoiceCallSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        return api.createGroupVoiceCall(
            CreateGroupVoiceCallRequestDto(
                participantUserIds = participantUserIds,
                title = title.trim(),
            )
        ).requireData(json).call.toVoiceCallSummary()
    }

    override suspend fun answerVoiceCall(callId: String): VoiceCallSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        // Answer, decline and hangup each return the call as the server reports it after the
        // action, not a locally changed copy.
        return api.answerVoiceCall(callId).requireData(json).call.toVoiceCallSummary()
    }

    override suspend fun declineVoiceCall(callId: String): VoiceCallSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        return api.declineVoiceCall(callId).requireData(json).call.toVoiceCallSummary()
    }

    override suspend fun hangupVoiceCall(callId: String): VoiceCallSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        return api.hangupVoiceCall(callId).requireData(json).call.toVoiceCallSummary()
    }

    override suspend fun getMediaConfig(callId: String): VoiceCallMediaConfigSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.getVoiceCallMediaConfig(callId).requireData(json)
        // Config fields are copied one to one. Only the ICE server entries are converted element
        // by element.
        return VoiceCallMediaConfigSummary(
            callId = response.callId,
            mediaProfile = response.mediaProfile,
            maxParticipants = response.maxParticipants,
            recordingRequired = response.recordingRequired,
            recordingNotice = response.recordingNotice,
            recordingRetentionDays = response.recordingRetentionDays,
            iceServers = response.iceServers.map { it.toCallIceServerSummary() },
        )
    }

    override suspend fun createMediaSession(callId: String, offer: CallSessionDescription): VoiceCallMediaSessionSummary {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.createVoiceCallMediaSession(
            callId,
            CreateVoiceCallMediaSessionRequestDto(
                offer = SessionDescriptionDto(type = offer.type, sdp = offer.sdp)
            ),
        ).requireData(json)
        return VoiceCallMediaSessionSummary(
            callId = response.callId,
            mediaSessionId = response.mediaSessionId,
            mediaProfile = response.mediaProfile,
            maxParticipants = response.maxParticipants,
            trickleEnabled = response.trickleEnabled,
            recordingRequired = response.recordingRequired,
            recordingNotice = response.recordingNotice,
            recordingRetentionDays = response.recordingRetentionDays,
            answer = CallSessionDescription(type = response.answer.type, sdp = response.answer.sdp),
            iceServers = response.iceServers.map { it.toCallIceServerSummary() },
        )
    }

    override suspend fun closeMediaSession(callId: String, mediaSessionId: String) {
        check(!sessionStore.currentToken().isNullOrBlank()) { "authentication required" }
        val response = api.closeVoiceCallMediaSession(callId, mediaSessionId)
        // Closing reads no payload, so success is judged by the HTTP status alone instead of
        // requireData. On failure, the error body text (null if there is none) and the status code
        // go to parseApiException, and its result is thrown.
        if (!response.isSuccessful) {
            throw parseApiException(response.errorBody()?.string(), response.code(), json)
        }
    }
}
