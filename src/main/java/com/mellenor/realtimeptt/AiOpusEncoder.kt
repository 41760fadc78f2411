/*
 * Encodes 20 ms frames of mono 16-bit PCM into Opus packets with a Concentus VoIP encoder at 24
 * kbit/s variable bitrate. Each call fills reused sample and packet buffers.
 */
package com.mellenor.realtimeptt

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder

internal class AiOpusEncoder(
    private val sampleRate: Int,
    maxPacketBytes: Int,
) {
    // 20 ms frames of mono audio
    private val frameSamples = sampleRate / 50
    private val encoder = OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP).apply {
        bitrate = 24_000
        useVBR = true
        complexity = 4
    }
    private val pcmSamples = ShortArray(frameSamples)
    private val packetBuffer = ByteArray(maxPacketBytes.coerceAtLeast(256))

    fun encode(pcm: ByteArray, length: Int): List<ByteArray> {
        // Only whole frames are accepted: at 16000 Hz a frame is 320 samples, so the length must
        // be 640 bytes.
        if (length != frameSamples * 2) {
            return emptyList()
        }
        littleEndianToShorts(pcm, length, pcmSamples)
        val encodedBytes = encoder.encode(pcmSamples, 0, frameSamples, packetBuffer, 0, packetBuffer.size)
        if (encodedBytes <= 0) {
            return emptyList()
        }
        // The copy keeps the returned packet separate from the reused buffer.
        return listOf(packetBuffer.copyOf(encodedBytes))
    }

    fun release() {
    }
}
