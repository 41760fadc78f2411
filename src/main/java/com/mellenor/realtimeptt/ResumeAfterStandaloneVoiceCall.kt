/*
 * Ends a PTT pause held for a standalone voice call, clearing the media notice and starting
 * non-silent recovery.
 */
package com.mellenor.realtimeptt

import android.util.Log

internal fun PTTControlRuntime.resumeAfterStandaloneVoiceCall(callId: String, reason: String) {
    val normalizedCallId = callId.trim()
    if (standaloneVoiceCallPausedId.isBlank()) return
    // A blank call id resumes whichever call is paused; a non-blank id must match exactly after
    // trimming.
    if (normalizedCallId.isNotBlank() && standaloneVoiceCallPausedId != normalizedCallId) return
    Log.i("PTTControlRuntime", "resuming PTT media after standalone voice call callId=$standaloneVoiceCallPausedId reason=$reason")
    standaloneVoiceCallPausedId = ""
    updateTerminalState { state -> state.copy(mediaNotice = "") }
    recoverAfterExternalInterruptionInternal("standalone_voice_call_$reason", silent = false)
}
