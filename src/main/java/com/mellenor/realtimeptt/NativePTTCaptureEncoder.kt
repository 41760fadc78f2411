/*
 * Capture-side contract: a codec name, encoding of PCM frames into packets, and release.
 */
package com.mellenor.realtimeptt

internal interface NativePTTCaptureEncoder {
    val codec: String
    fun encode(pcm: ByteArray, length: Int, presentationTimeUs: Long): List<ByteArray>
    fun release()
}
