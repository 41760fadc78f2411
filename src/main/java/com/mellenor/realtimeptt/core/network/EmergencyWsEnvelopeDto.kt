/*
 * Serializable envelope pairing a kind string with an optional event and an optional audio frame
 * under snake_case keys, each left null when its key is absent.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmergencyWsEnvelopeDto(
    val kind: String,
    @SerialName("emergency_event")
    val emergencyEvent: EmergencyEventDto? = null,
    @SerialName("emergency_audio_frame")
    val emergencyAudioFrame: EmergencyAudioFrameDto? = null,
)
