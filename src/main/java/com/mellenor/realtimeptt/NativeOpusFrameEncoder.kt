/*
 * Contract for encoding one PCM frame into zero or more packets.
 */
package com.mellenor.realtimeptt

interface NativeOpusFrameEncoder {
    fun encode(pcm: ByteArray, length: Int, presentationTimeUs: Long): List<ByteArray>
    fun release()
}
