/*
 * Declares suspending voice call operations that list active calls, start direct or group calls,
 * and answer, decline or hang up a call, each returning a call summary. Media is handled per call
 * id through a separate config lookup and a media session lifecycle.
 */
package com.mellenor.realtimeptt.feature.calling

import com.mellenor.realtimeptt.core.model.VoiceCallSummary

interface VoiceCallRepository {
    suspend fun listActiveVoiceCalls(): List<VoiceCallSummary>

    suspend fun createDirectVoiceCall(calleeUserId: String): VoiceCallSummary

    suspend fun createGroupVoiceCall(
        participantUserIds: List<String>,
        title: String = "",
    ): VoiceCallSummary

    suspend fun answerVoiceCall(callId: String): VoiceCallSummary

    suspend fun declineVoiceCall(callId: String): VoiceCallSummary

    suspend fun hangupVoiceCall(callId: String): VoiceCallSummary

    suspend fun getMediaConfig(callId: String): VoiceCallMediaConfigSummary

    /**
     * Sends the local offer; the returned summary carries the answer and the mediaSessionId that
     * closeMediaSession needs.
     */
    suspend fun createMediaSession(
        callId: String,
        offer: CallSessionDescription,
    ): VoiceCallMediaSessionSummary

    suspend fun closeMediaSession(
        callId: String,
        mediaSessionId: String,
    )
}
