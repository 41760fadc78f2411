/*
 * Serializable message pairing a kind string with an optional audio frame under the serial key
 * emergency_audio_frame, which may be absent when decoding.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmergencyWsClientMessageDto(
    val kind: String,
    @SerialName("emergency_audio_frame")
    val emergencyAudioFrame: EmergencyAudioFrameDto? = null,
)
