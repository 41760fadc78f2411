/*
 * Playout-side contract: codec name, decoded frame size, and packet decoding that may throw
 * OpusException.
 */
package com.mellenor.realtimeptt

import io.github.jaredmdobson.concentus.OpusException

internal interface NativePTTPlayoutDecoder {
    val codec: String
    val pcmFrameBytes: Int
    @Throws(OpusException::class)
    fun decode(packet: ByteArray, presentationTimeUs: Long): List<ByteArray>
    fun release()
}
