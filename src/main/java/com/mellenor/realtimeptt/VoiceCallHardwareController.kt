package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.model.VoiceCallSummary

/**
 * Empty when the user is not a participant, so every status check below is false.
 */
private fun VoiceCallSummary.currentParticipantStatus(currentUserId: String): String =
    participants.firstOrNull { it.userId == currentUserId }?.status.orEmpty()

internal fun VoiceCallSummary.isVisibleFor(currentUserId: String): Boolean =
    status != "ended" && currentParticipantStatus(currentUserId) in setOf("ringing", "answered")

internal fun VoiceCallSummary.isIncomingRingingFor(currentUserId: String): Boolean =
    status == "ringing" &&
        createdByUserId != currentUserId &&
        currentParticipantStatus(currentUserId) == "ringing"

internal fun VoiceCallSummary.isActiveAnsweredFor(currentUserId: String): Boolean =
    status == "active" &&
        currentParticipantStatus(currentUserId) == "answered"

internal fun VoiceCallSummary.isHardwareHangupCandidateFor(currentUserId: String): Boolean {
    // Incoming ringing calls are excluded. Answered participation, or ringing on any other call,
    // qualifies.
    if (status == "ended" || isIncomingRingingFor(currentUserId)) return false
    val participantStatus = currentParticipantStatus(currentUserId)
    return participantStatus == "answered" || participantStatus == "ringing"
}
