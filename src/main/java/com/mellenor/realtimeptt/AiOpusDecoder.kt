/*
 * Decodes mono Opus packets into 16-bit PCM bytes with a Concentus decoder. Every call reuses one
 * sample buffer that is sized for the longest frame.
 */
package com.mellenor.realtimeptt

import io.github.jaredmdobson.concentus.OpusDecoder

internal class AiOpusDecoder(
    private val sampleRate: Int,
) {
    private var decoder = OpusDecoder(sampleRate, 1)

    // Room for the longest Opus frame (120 ms) of mono audio
    private val maxSamples = sampleRate * 120 / 1000
    private val pcmSamples = ShortArray(maxSamples)

    fun decode(packet: ByteArray): List<ByteArray> {
        // Empty packets return an empty list without reaching the decoder.
        if (packet.isEmpty()) {
            return emptyList()
        }
        // At 48000 Hz the buffer holds 5760 samples, and a 20 ms packet decodes to 960 samples,
        // which become 1920 bytes.
        val samples = decoder.decode(packet, 0, packet.size, pcmSamples, 0, maxSamples, false)
        if (samples <= 0) {
            return emptyList()
        }
        val pcmBytes = ByteArray(samples * 2)
        shortsToLittleEndian(pcmSamples, samples, pcmBytes)
        return listOf(pcmBytes)
    }

    fun reset() {
        // Replaces the decoder, which drops any state carried from earlier packets.
        decoder = OpusDecoder(sampleRate, 1)
    }

    fun release() {
    }
}
