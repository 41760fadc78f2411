/*
 * Decodes Opus packets to PCM through a native libopus handle. Decode and release share one lock,
 * so the handle cannot be freed while a decode is in progress.
 */
package com.mellenor.realtimeptt

class NativeLibOpusDecoder : NativeOpusFrameDecoder {
    private val lock = Any()

    // 48 kHz mono
    private var handle = LibOpusBridge.nativeCreateDecoder(NativeOpusCodec.SAMPLE_RATE_HZ, NativeOpusCodec.CHANNELS)
    private val pcmBuffer = ByteArray(3840)

    override fun decode(packet: ByteArray, presentationTimeUs: Long): List<ByteArray> = synchronized(lock) {
        check(handle != 0L) { "Native Opus decoder is released" }
        // Output lands in the shared buffer and only the decoded byte count is copied out; a
        // result of zero or less yields an empty list.
        val decoded = LibOpusBridge.nativeDecode(handle, packet, packet.size, pcmBuffer, pcmBuffer.size)
        if (decoded <= 0) {
            emptyList()
        } else {
            listOf(pcmBuffer.copyOf(decoded))
        }
    }

    override fun release() {
        synchronized(lock) {
            val current = handle
            if (current != 0L) {
                handle = 0L
                LibOpusBridge.nativeReleaseDecoder(current)
            }
        }
    }
}
