/*
 * Wraps the Opus frame decoder from NativeOpusCodec.createDecoder, forwarding decode and release
 * unchanged, including any OpusException from decode.
 */
package com.mellenor.realtimeptt

import io.github.jaredmdobson.concentus.OpusException

internal class NativeOpusPTTPlayoutDecoder(
    useNativeBridge: Boolean
) : NativePTTPlayoutDecoder {
    private val decoder = NativeOpusCodec.createDecoder(useNativeBridge)

    override val codec: String = "opus"
    /**
     * Taken from NativeOpusCodec, not from the decoder; nothing here checks that decoded chunks
     * have this length.
     */
    override val pcmFrameBytes: Int = NativeOpusCodec.PCM_FRAME_BYTES

    @Throws(OpusException::class)
    override fun decode(packet: ByteArray, presentationTimeUs: Long): List<ByteArray> =
        decoder.decode(packet, presentationTimeUs)

    override fun release() {
        decoder.release()
    }
}
