/*
 * Wraps the Opus frame encoder that NativeOpusCodec.createEncoder picks from the bridge flag. It
 * labels the output codec as opus and forwards encode and release unchanged.
 */
package com.mellenor.realtimeptt

internal class NativeOpusPTTCaptureEncoder(
    config: NativeOpusCodecConfig,
    useNativeBridge: Boolean
) : NativePTTCaptureEncoder {
    private val encoder = NativeOpusCodec.createEncoder(config, useNativeBridge)

    override val codec: String = "opus"

    override fun encode(pcm: ByteArray, length: Int, presentationTimeUs: Long): List<ByteArray> =
        encoder.encode(pcm, length, presentationTimeUs)

    override fun release() {
        encoder.release()
    }
}
