/*
 * Bundles a call's media profile, participant cap, recording terms and ICE servers; recording
 * defaults to off, empty and zero.
 */
package com.mellenor.realtimeptt.feature.calling

data class VoiceCallMediaConfigSummary(
  val callId: String,
  val mediaProfile: String,
  val maxParticipants: Int,
  val recordingRequired: Boolean = false,
  val recordingNotice: String = "",
  val recordingRetentionDays: Int = 0,
  val iceServers: List<CallIceServerSummary>
)
