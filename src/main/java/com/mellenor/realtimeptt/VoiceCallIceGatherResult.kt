/*
 * Carries an ICE gathering outcome: stop reason, elapsed milliseconds, session description and
 * candidate counts.
 */
package com.mellenor.realtimeptt

import org.webrtc.SessionDescription

internal data class VoiceCallIceGatherResult(
    val reason: String,
    val elapsedMs: Long,
    val description: SessionDescription,
    val candidateCounts: IceCandidateCounts,
)
