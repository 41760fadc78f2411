/*
 * Finds the call that a hardware key press applies to, using the repository's active call list and
 * the signed-in actor id. It then drives the repository, the alert, WebRTC and the PTT runtime in
 * a fixed order. The predicates at the end classify each VoiceCallSummary for the current user by
 * comparing the call status and that user's participant status as plain strings. Each matched or
 * unmatched key press is logged and recorded as an operational diagnostic.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.util.Log
import com.mellenor.realtimeptt.core.model.VoiceCallSummary
import com.mellenor.realtimeptt.feature.calling.VoiceCallRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The call and end-call hardware keys: answers the call ringing for this user, or hangs up the call
 * the user is in, through the repository, and moves the call's media and PTT as the answer or
 * hang-up requires, so the keys work with no screen open.
 */
class VoiceCallHardwareController(
    context: Context,
    private val repository: VoiceCallRepository,
    private val pttRuntime: PTTControlRuntime,
    private val voiceCallRuntime: VoiceCallWebRtcRuntime,
    private val alertController: VoiceCallAlertController,
    private val deviceDiagnostics: DeviceDiagnosticsRecorder,
) {
    /** False when no call is ringing for this user. */
    suspend fun answerRingingCall(sourceAction: String): Boolean {
        // With no authenticated actor id there is nothing to answer: returns false without listing
        // calls or recording.
        val currentUserId = currentUserId() ?: return false
        val ringing = repository.listActiveVoiceCalls().firstOrNull { it.isIncomingRingingFor(currentUserId) }
        // Recorded before the null check, so an unmatched press leaves a diagnostic with an empty
        // call id and matched false.
        record("voice_call.hardware_answer", sourceAction, ringing?.id.orEmpty())
        ringing ?: return false
        // Silences ringtone and vibration before the answer request, so they stop even if
        // answering throws.
        alertController.stop("hardware_answer")
        val answered = repository.answerVoiceCall(ringing.id)
        // Media starts only when the server reply shows the call active, this user answered and an
        // audio profile. Otherwise the answer still counts as handled and true is returned.
        if (answered.isActiveAnsweredFor(currentUserId) && answered.mediaProfile == "audio") {
            runCatching {
                // PTT is paused before WebRTC starts; on failure both are undone in reverse order
                // so PTT resumes.
                pttRuntime.pauseForStandaloneVoiceCall(answered.id)
                withContext(Dispatchers.IO) { voiceCallRuntime.start(answered) }
            }.onFailure { error ->
                Log.w(TAG, "Hardware answer media failed call=${answered.id}: ${error.message}")
                voiceCallRuntime.stop("hardware_answer_media_failed")
                pttRuntime.resumeAfterStandaloneVoiceCall(answered.id, "hardware_answer_media_failed")
            }
        }
        return true
    }

    /** Hangs up the answered call first, else a call this user is still ringing out or in. */
    suspend fun hangupActiveCall(sourceAction: String): Boolean {
        val currentUserId = currentUserId() ?: return false
        val calls = repository.listActiveVoiceCalls().filter { it.isVisibleFor(currentUserId) }
        // An active answered call wins over one still ringing. For example, with one call ringing
        // out and one active, the active one is hung up.
        val target = calls.firstOrNull { it.isActiveAnsweredFor(currentUserId) }
            ?: calls.firstOrNull { it.isHardwareHangupCandidateFor(currentUserId) }
        record("voice_call.hardware_hangup", sourceAction, target?.id.orEmpty())
        target ?: return false
        // If the hangup request throws, the media and PTT steps below are skipped and the
        // exception reaches the caller.
        repository.hangupVoiceCall(target.id)
        voiceCallRuntime.stop("hardware_hangup")
        pttRuntime.resumeAfterStandaloneVoiceCall(target.id, "hardware_hangup")
        return true
    }

    /**
     * Null when there is no session, the session is not authenticated, or the actor id is blank.
     */
    private fun currentUserId(): String? =
        pttRuntime.authSession?.takeIf { it.authenticated }?.actorId?.takeIf { it.isNotBlank() }

    private fun record(eventType: String, sourceAction: String, callId: String) {
        Log.i(TAG, "$eventType action=$sourceAction call=$callId")
        deviceDiagnostics.recordOperational(
            eventType = eventType,
            payload = buildJsonObject {
                put("source_action", sourceAction)
                put("call_id", callId)
                put("matched", callId.isNotBlank())
            },
        )
    }

    private companion object {
        const val TAG = "VoiceCallHardware"
    }
}

/**
 * An empty string when the user is not a participant, which matches none of the predicates below.
 */
private fun VoiceCallSummary.currentParticipantStatus(currentUserId: String): String =
    participants.firstOrNull { it.userId == currentUserId }?.status.orEmpty()

internal fun VoiceCallSummary.isVisibleFor(currentUserId: String): Boolean =
    status != "ended" && currentParticipantStatus(currentUserId) in setOf("ringing", "answered")

/**
 * Incoming means another user created the call, so a call this user placed is never answered here.
 */
internal fun VoiceCallSummary.isIncomingRingingFor(currentUserId: String): Boolean =
    status == "ringing" &&
        createdByUserId != currentUserId &&
        currentParticipantStatus(currentUserId) == "ringing"

internal fun VoiceCallSummary.isActiveAnsweredFor(currentUserId: String): Boolean =
    status == "active" &&
        currentParticipantStatus(currentUserId) == "answered"

/**
 * Excludes incoming rings so the end-call key does not decline them. What remains is a call that
 * has not ended where this user has answered or is still ringing, such as an outgoing call they
 * created.
 */
internal fun VoiceCallSummary.isHardwareHangupCandidateFor(currentUserId: String): Boolean {
    if (status == "ended" || isIncomingRingingFor(currentUserId)) return false
    val participantStatus = currentParticipantStatus(currentUserId)
    return participantStatus == "answered" || participantStatus == "ringing"
}
