package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Client-to-server frame on the realtime socket: `{"kind":"ptt_command","ptt_command":{...}}` or
 * `{"kind":"ptt_audio_frame","ptt_audio_frame":{...}}`. The payload that doesn't match kind stays
 * null and is left out.
 */
@Serializable
data class WsClientMessageDto(
    val kind: String,
    @SerialName("ptt_command")
    val pttCommand: PttRealtimeCommandDto? = null,
    @SerialName("ptt_audio_frame")
    val pttAudioFrame: PttAudioFrameDto? = null,
)
