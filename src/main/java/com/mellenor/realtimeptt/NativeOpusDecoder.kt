/*
 * Decodes Opus packets with the pure-Java Concentus decoder at 48 kHz mono and returns the PCM as
 * little-endian 16-bit bytes. The short buffer is reused on every call, so one instance must not
 * decode on two threads at once.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.NativeOpusCodec.BYTES_PER_PCM16_SAMPLE
import com.mellenor.realtimeptt.NativeOpusCodec.CHANNELS
import com.mellenor.realtimeptt.NativeOpusCodec.SAMPLES_PER_FRAME
import com.mellenor.realtimeptt.NativeOpusCodec.SAMPLE_RATE_HZ
import io.github.jaredmdobson.concentus.OpusDecoder

internal class NativeOpusDecoder : NativeOpusFrameDecoder {
    private val decoder = OpusDecoder(SAMPLE_RATE_HZ, CHANNELS)
    /**
     * The buffer holds two frames of samples, but each decode is capped at one 20 ms frame of 960
     * samples.
     */
    private val pcmSamples = ShortArray(SAMPLES_PER_FRAME * CHANNELS * 2)

    override fun decode(packet: ByteArray, presentationTimeUs: Long): List<ByteArray> {
        // Writes at most SAMPLES_PER_FRAME samples per channel. false turns off forward error
        // correction decoding.
        val samplesPerChannel = decoder.decode(
            packet,
            0,
            packet.size,
            pcmSamples,
            0,
            SAMPLES_PER_FRAME,
            false,
        )
        // Zero samples gives an empty list rather than an empty array. A full frame gives 960 × 1
        // × 2 = 1920 bytes.
        if (samplesPerChannel <= 0) {
            return emptyList()
        }
        return listOf(
            ByteArray(samplesPerChannel * CHANNELS * BYTES_PER_PCM16_SAMPLE).also { pcm ->
                shortsToLittleEndianPcm16(pcmSamples, samplesPerChannel * CHANNELS, pcm)
            },
        )
    }

    override fun release() = Unit
}
