/*
 * Either an audio payload or the singleton StreamReset marker.
 */
package com.mellenor.realtimeptt

internal sealed class OggOpusPacket {
    /**
     * Equality compares payload arrays by reference, not content.
     */
    data class Audio(val payload: ByteArray) : OggOpusPacket()
    object StreamReset : OggOpusPacket()
}
