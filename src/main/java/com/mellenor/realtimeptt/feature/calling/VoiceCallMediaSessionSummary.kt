/*
 * Holds what a call's media session setup yields: session and call ids, the answer description,
 * ICE servers, participant limit, trickle flag and recording terms.
 */
package com.mellenor.realtimeptt.feature.calling

data class VoiceCallMediaSessionSummary(
    val callId: String,
    val mediaSessionId: String,
    val mediaProfile: String,
    val maxParticipants: Int,
    val trickleEnabled: Boolean,
    val recordingRequired: Boolean = false,
    val recordingNotice: String = "",
    val recordingRetentionDays: Int = 0,
    val answer: CallSessionDescription,
    val iceServers: List<CallIceServerSummary>,
)
