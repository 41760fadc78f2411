/*
 * Encodes fixed-size frames of 16-bit little-endian PCM into Opus packets with the Concentus
 * encoder. The encoder is configured once from the config's bitrate, VBR flag and clamped
 * complexity. One sample array and one packet buffer are reused across calls, so concurrent encode
 * calls on one instance would overwrite each other's data.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.NativeOpusCodec.CHANNELS
import com.mellenor.realtimeptt.NativeOpusCodec.PCM_FRAME_BYTES
import com.mellenor.realtimeptt.NativeOpusCodec.SAMPLES_PER_FRAME
import com.mellenor.realtimeptt.NativeOpusCodec.SAMPLE_RATE_HZ
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder

class NativeOpusEncoder(
    private val config: NativeOpusCodecConfig = NativeOpusCodec.standardConfig
) : NativeOpusFrameEncoder {
    private val encoder = OpusEncoder(
        SAMPLE_RATE_HZ,
        CHANNELS,
        OpusApplication.OPUS_APPLICATION_RESTRICTED_LOWDELAY
    ).apply {
        bitrate = config.bitrateBps
        useVBR = config.useVbr
        // Out-of-range complexity is clamped rather than rejected; for example 12 becomes 10 and
        // -3 becomes 0.
        complexity = config.complexity.coerceIn(0, 10)
    }

    // One 20 ms frame of 48 kHz mono audio: 960 samples, 1920 bytes of 16-bit PCM.
    private val pcmSamples = ShortArray(SAMPLES_PER_FRAME)
    /**
     * Its size is the most bytes one encoded packet may take.
     */
    private val packetBuffer = ByteArray(config.maxPacketBytes)

    override fun encode(pcm: ByteArray, length: Int, presentationTimeUs: Long): List<ByteArray> {
        // Any other length, including a partial final frame, throws IllegalArgumentException
        // before anything is converted.
        require(length == PCM_FRAME_BYTES) {
            "Opus encoder requires exactly 1920 PCM bytes per frame, got $length"
        }
        littleEndianPcm16ToShorts(pcm, length, pcmSamples)
        val encodedBytes = encoder.encode(
            pcmSamples,
            0,
            SAMPLES_PER_FRAME,
            packetBuffer,
            0,
            packetBuffer.size
        )
        // A non-positive byte count yields no packet at all, not an empty one.
        if (encodedBytes <= 0) return emptyList()
        // Copied because packetBuffer is overwritten by the next encode call.
        return listOf(packetBuffer.copyOf(encodedBytes))
    }

    /**
     * Nothing to free.
     */
    override fun release() = Unit
}
