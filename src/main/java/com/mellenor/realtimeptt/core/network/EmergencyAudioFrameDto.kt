/*
 * Serializable audio frame for an SOS on a channel, with snake_case JSON keys for multiword fields
 * and codec, sample rate, channel count, frame duration, sequence and string payload fields.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmergencyAudioFrameDto(
    @SerialName("sos_id")
    val sosId: String,
    @SerialName("channel_id")
    val channelId: String,
    @SerialName("sender_session_id")
    val senderSessionId: String? = null,
    val sequence: Long,
    val codec: String,
    @SerialName("sample_rate_hz")
    val sampleRateHz: Int,
    val channels: Int,
    @SerialName("frame_duration_ms")
    val frameDurationMs: Int,
    val payload: String,
)
