/*
 * Holds the fixed Opus frame format and two tuning profiles, and builds encoders and decoders for
 * callers. One flag picks between the pure-Java Concentus classes and the native libopus bridge.
 * Choosing the bridge first checks whether the native library reports itself available, once per
 * process, and throws IllegalStateException when it does not. The little-endian PCM16 helpers
 * below convert between the byte frames passed around and the short sample arrays the decoder
 * uses. fillWarmupPcm makes test input for warmup.
 */
package com.mellenor.realtimeptt

private const val OPUS_APPLICATION_NAME = "restricted_lowdelay"
internal const val OPUS_APPLICATION_RESTRICTED_LOWDELAY = 2051
internal const val OPUS_WARMUP_FRAMES = 3

object NativeOpusCodec {
    const val SAMPLE_RATE_HZ = 48_000
    const val CHANNELS = 1
    const val FRAME_DURATION_MS = 20
    /**
     * 48000 × 20 / 1000 = 960 samples per frame, so a mono 16-bit PCM frame is 960 × 1 × 2 = 1920
     * bytes.
     */
    const val SAMPLES_PER_FRAME = SAMPLE_RATE_HZ * FRAME_DURATION_MS / 1_000
    const val BYTES_PER_PCM16_SAMPLE = 2
    const val PCM_FRAME_BYTES = SAMPLES_PER_FRAME * CHANNELS * BYTES_PER_PCM16_SAMPLE
    const val BITRATE_BPS = 32_000
    const val MAX_PACKET_BYTES = 800
    val standardConfig = NativeOpusCodecConfig(
        id = "standard_realtime",
        bitrateBps = BITRATE_BPS,
        useVbr = true,
        complexity = 6,
    )
    val lowCpuRealtimeConfig = NativeOpusCodecConfig(
        id = "low_cpu_realtime",
        bitrateBps = 24_000,
        useVbr = true,
        complexity = 0,
    )
    /**
     * Caches the first answer, so a probe that failed is not retried for the life of the process.
     */
    @Volatile
    private var nativeBridgeAvailableCache: Boolean? = null
    private val nativeBridgeAvailabilityLock = Any()

    fun capabilitySummary(
        config: NativeOpusCodecConfig = standardConfig,
        useNativeBridge: Boolean = false,
    ): String {
        val implementation = when {
            useNativeBridge -> "native-libopus-jni"
            else -> "concentus-java"
        }
        val nativeAvailability = if (useNativeBridge) ", nativeBridgeAvailable=${isNativeBridgeAvailable()}" else ""
        return "opus implementation=$implementation$nativeAvailability, " +
            "profile=${config.id}, application=$OPUS_APPLICATION_NAME, " +
            "bitrate=${config.bitrateBps}bps, vbr=${config.useVbr}, " +
            "complexity=${config.complexity}"
    }

    fun createEncoder(
        config: NativeOpusCodecConfig = standardConfig,
        useNativeBridge: Boolean = false,
    ): NativeOpusFrameEncoder = if (useNativeBridge) {
        requireNativeBridgeAvailable()
        NativeLibOpusEncoder(config)
    } else {
        NativeOpusEncoder(config)
    }

    fun createDecoder(useNativeBridge: Boolean = false): NativeOpusFrameDecoder = if (useNativeBridge) {
        requireNativeBridgeAvailable()
        NativeLibOpusDecoder()
    } else {
        NativeOpusDecoder()
    }

    fun isNativeBridgeAvailable(): Boolean {
        // The fast path reads the volatile cache without locking; the synchronized block checks
        // again so only one thread runs the probe.
        nativeBridgeAvailableCache?.let { return it }
        return synchronized(nativeBridgeAvailabilityLock) {
            nativeBridgeAvailableCache
                ?: runCatching { LibOpusBridge.nativeIsAvailable() }.getOrDefault(false).also {
                    nativeBridgeAvailableCache = it
                }
        }
    }

    private fun requireNativeBridgeAvailable() {
        check(isNativeBridgeAvailable()) {
            "Native Opus bridge was requested but bundled libopus is unavailable"
        }
    }
}

// Fills the buffer with a quiet sawtooth so the codec sees non-silent input during warmup.
internal fun fillWarmupPcm(buffer: ByteArray, frameIndex: Int) {
    var byteIndex = 0
    var sampleIndex = 0
    while (byteIndex + 1 < buffer.size) {
        // Steps through 64 levels from -32 to 31, then scales them by 128 to the range
        // -4096..3968. frameIndex × 67 moves the starting point so each frame differs. For
        // example, frame 1, sample 0 gives (67 % 64 - 32) × 128 = -3712.
        val sample = (((frameIndex * 67 + sampleIndex) % 64) - 32) * 128
        // The low byte is written first, which makes the output little-endian.
        buffer[byteIndex] = (sample and 0xff).toByte()
        buffer[byteIndex + 1] = ((sample ushr 8) and 0xff).toByte()
        sampleIndex++
        byteIndex += 2
    }
}

internal fun littleEndianPcm16ToShorts(source: ByteArray, length: Int, target: ShortArray) {
    var byteIndex = 0
    var sampleIndex = 0
    // Stops at length or when target is full. An odd trailing byte is ignored, and unused target
    // entries keep their old values.
    while (byteIndex + 1 < length && sampleIndex < target.size) {
        // Masking the low byte stops sign extension from spilling into the high bits.
        val low = source[byteIndex].toInt() and 0xff
        target[sampleIndex] = ((source[byteIndex + 1].toInt() shl 8) or low).toShort()
        byteIndex += 2
        sampleIndex++
    }
}

internal fun shortsToLittleEndianPcm16(source: ShortArray, length: Int, target: ByteArray) {
    var sampleIndex = 0
    var byteIndex = 0
    while (sampleIndex < length) {
        // Stops early once target has no room for a whole sample. length must not exceed
        // source.size, or the array read throws.
        if (byteIndex + 1 >= target.size) {
            break
        }
        val sample = source[sampleIndex].toInt()
        target[byteIndex] = (sample and 0xff).toByte()
        target[byteIndex + 1] = ((sample ushr 8) and 0xff).toByte()
        sampleIndex++
        byteIndex += 2
    }
}
