/*
 * Holds the server's realtime audio contract fields, all defaulting to neutral values, and derives
 * one flag for whether the audio path can use it.
 */
package com.mellenor.realtimeptt.feature.ai

import java.util.Locale

data class AiRealtimeContractSummary(
    val version: Int = 0,
    val websocketPath: String = "",
    val binaryAudio: Boolean = false,
    val jsonBase64Audio: Boolean = false,
    val runtimeMode: String = "",
    val inputAudioFormat: String = "",
    val inputMode: String = "",
    val inputSampleRate: Int = 0,
    val inputChannels: Int = 1,
    val outputAudioFormat: String = "",
    val outputSampleRate: Int = 0,
    val outputChannels: Int = 1,
    val maxAudioBytesPerMessage: Int = 0,
    val sessionTimeoutSeconds: Long = 0
) {
    /**
     * True only for version 1 with binary audio, a non-blank websocket path, and mono speech_opus
     * input and mono ogg_opus output, each at 16, 24 or 48 kHz. Format names are compared
     * case-insensitively, so "OGG_OPUS" passes. The JSON audio flag, modes, byte limit and timeout
     * are not checked.
     */
    val supportedByAndroid: Boolean
        get() = version == 1 &&
            binaryAudio &&
            inputAudioFormat.lowercase(Locale.ROOT) == "speech_opus" &&
            inputChannels == 1 &&
            inputSampleRate in setOf(16_000, 24_000, 48_000) &&
            outputAudioFormat.lowercase(Locale.ROOT) == "ogg_opus" &&
            outputChannels == 1 &&
            outputSampleRate in setOf(16_000, 24_000, 48_000) &&
            websocketPath.isNotBlank()
}
