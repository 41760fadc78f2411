package com.mellenor.realtimeptt

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder

class NativeOpusEncoder(
    private val config: NativeOpusCodecConfig = NativeOpusCodec.standardConfig
) : NativeOpusFrameEncoder {
    private val encoder = OpusEncoder(
        48000,
        1,
        OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY
    ).apply {
        bitrate = config.bitrateBps
        useVBR = config.useVbr
        // Opus accepts complexity only from 0 to 10, so out-of-range profile values are clamped
        // rather than rejected.
        complexity = config.complexity.coerceIn(0, 10)
    }

    // One 20 ms frame of 48 kHz mono audio: 960 samples, 1920 bytes of 16-bit PCM.
    private val pcmSamples = ShortArray(960)
    private val packetBuffer = ByteArray(config.maxPacketBytes)

    override fun encode(pcm: ByteArray, length: Int, presentationTimeUs: Long): List<ByteArray> {
        // The encoder is always fed exactly 960 samples, so any other length is refused.
        require(length == 1920) {
            "Opus encoder requires exactly 1920 PCM bytes per frame, got $length"
        }
        littleEndianPcm16ToShorts(pcm, length, pcmSamples)
        val encodedBytes = encoder.encode(
            pcmSamples,
            0,
            960,
            packetBuffer,
            0,
            packetBuffer.size
        )
        // A non-positive byte count yields no packet at all.
        if (encodedBytes <= 0) return emptyList()
        // Copy, because packetBuffer is reused on the next call.
        return listOf(packetBuffer.copyOf(encodedBytes))
    }

    override fun release() = Unit
}
