/*
 * Carries one audio frame in serialized form, mapping snake_case wire keys onto Kotlin properties
 * through kotlinx.serialization.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, the four nullable fields fall back to null if their keys are absent, while
 * channelId, sequence, codec, sampleRateHz, channels, frameDurationMs and payload must be present.
 */
@Serializable
data class PttAudioFrameDto(
    @SerialName("channel_id") val channelId: String,
    @SerialName("sender_session_id") val senderSessionId: String? = null,
    @SerialName("source_type") val sourceType: String? = null,
    @SerialName("attempt_id") val attemptId: String? = null,
    @SerialName("burst_id") val burstId: String? = null,
    val sequence: Long,
    val codec: String,
    @SerialName("sample_rate_hz") val sampleRateHz: Int,
    val channels: Int,
    @SerialName("frame_duration_ms") val frameDurationMs: Int,
    val payload: String,
)
