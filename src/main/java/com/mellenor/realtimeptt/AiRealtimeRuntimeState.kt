/*
 * Immutable snapshot of a realtime AI session's status, identifiers, audio flags, sample rates and
 * error text; defaults describe an idle session with nothing set.
 */
package com.mellenor.realtimeptt

data class AiRealtimeRuntimeState(
    val status: String = "idle",
    val mode: String = "",
    val sessionId: String = "",
    val aiSessionId: String = "",
    val listening: Boolean = false,
    val sendingAudio: Boolean = false,
    val playingAudio: Boolean = false,
    val speakerEnabled: Boolean = false,
    val inputSampleRate: Int = 0,
    val outputSampleRate: Int = 0,
    val errorMessage: String = "",
)
