/*
 * Contract for decoding one Opus packet into PCM byte chunks, which may throw OpusException.
 */
package com.mellenor.realtimeptt

import io.github.jaredmdobson.concentus.OpusException

interface NativeOpusFrameDecoder {
    @Throws(OpusException::class)
    fun decode(packet: ByteArray, presentationTimeUs: Long): List<ByteArray>
    fun release()
}
