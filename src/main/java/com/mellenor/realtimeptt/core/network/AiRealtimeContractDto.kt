/*
 * Describes, for kotlinx.serialization, how a realtime audio session is set up: socket path,
 * binary or base64-in-JSON audio, input and output formats, rates and channels, a per-message byte
 * limit and a timeout.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map to camelCase properties through SerialName. A missing key decodes to
 * its default: empty string, zero, false, or one channel.
 */
@Serializable
data class AiRealtimeContractDto(
    val version: Int = 0,
    @SerialName("websocket_path")
    val websocketPath: String = "",
    @SerialName("binary_audio")
    val binaryAudio: Boolean = false,
    @SerialName("json_base64_audio")
    val jsonBase64Audio: Boolean = false,
    @SerialName("runtime_mode")
    val runtimeMode: String = "",
    @SerialName("input_audio_format")
    val inputAudioFormat: String = "",
    @SerialName("input_mode")
    val inputMode: String = "",
    @SerialName("input_sample_rate")
    val inputSampleRate: Int = 0,
    @SerialName("input_channels")
    val inputChannels: Int = 1,
    @SerialName("output_audio_format")
    val outputAudioFormat: String = "",
    @SerialName("output_sample_rate")
    val outputSampleRate: Int = 0,
    @SerialName("output_channels")
    val outputChannels: Int = 1,
    @SerialName("max_audio_bytes_per_message")
    val maxAudioBytesPerMessage: Int = 0,
    @SerialName("session_timeout_seconds")
    val sessionTimeoutSeconds: Long = 0,
)
