/*
 * Encodes fixed-size PCM frames to Opus packets through a native libopus handle built from the
 * config. Encode and release are serialized on one lock; after release the handle is zero and
 * encode fails its check.
 */
package com.mellenor.realtimeptt

class NativeLibOpusEncoder(
    private val config: NativeOpusCodecConfig = NativeOpusCodec.lowCpuRealtimeConfig
) : NativeOpusFrameEncoder {
    private val lock = Any()

    // 48 kHz mono, application 2051 (restricted low delay)
    private var handle = LibOpusBridge.nativeCreateEncoder(
        NativeOpusCodec.SAMPLE_RATE_HZ,
        NativeOpusCodec.CHANNELS,
        OPUS_APPLICATION_RESTRICTED_LOWDELAY,
        config.bitrateBps,
        config.complexity.coerceIn(0, 10),
        config.useVbr
    )
    private val packetBuffer = ByteArray(config.maxPacketBytes)

    override fun encode(pcm: ByteArray, length: Int, presentationTimeUs: Long): List<ByteArray> {
        // The length check runs before the lock and the native call, so a wrong-size frame throws
        // IllegalArgumentException without touching the encoder.
        require(length == NativeOpusCodec.PCM_FRAME_BYTES) {
            "Native Opus encoder requires exactly 1920 PCM bytes per frame, got $length"
        }
        synchronized(lock) {
            check(handle != 0L) { "Native Opus encoder is released" }
            val encoded = LibOpusBridge.nativeEncode(handle, pcm, length, packetBuffer, packetBuffer.size)
            return if (encoded <= 0) {
                emptyList()
            } else {
                listOf(packetBuffer.copyOf(encoded))
            }
        }
    }

    override fun release() {
        synchronized(lock) {
            val current = handle
            if (current != 0L) {
                handle = 0L
                LibOpusBridge.nativeReleaseEncoder(current)
            }
        }
    }
}
