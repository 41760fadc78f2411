/*
 * Reassembles Opus packets from an Ogg stream that arrives in arbitrary chunks. Each push appends
 * to a carry-over buffer, resyncs on the next "OggS" pattern and consumes only complete pages,
 * splitting their payloads by the lacing table. A packet can continue across pages and calls
 * through pendingPacket, so chunks must be pushed in stream order.
 */
package com.mellenor.realtimeptt

import java.io.ByteArrayOutputStream

internal class OggOpusPacketizer {
    /**
     * Unconsumed bytes carried between push calls.
     */
    private var buffer = ByteArray(0)
    /**
     * Bytes of a packet whose final lacing value has not been seen yet, possibly spanning several
     * pages.
     */
    private val pendingPacket = ByteArrayOutputStream()

    fun push(chunk: ByteArray): List<OggOpusPacket> {
        if (chunk.isEmpty()) return emptyList()

        buffer += chunk
        val packets = mutableListOf<OggOpusPacket>()

        while (true) {
            val pageOffset = findOggCapture(buffer)
            if (pageOffset < 0) {
                if (buffer.size > 3) {
                    // Keeps three bytes so that a capture pattern split across two chunks is still
                    // found on the next push.
                    buffer = buffer.takeLast(3).toByteArray()
                }
                return packets
            }

            if (pageOffset > 0) {
                buffer = buffer.copyOfRange(pageOffset, buffer.size)
            }

            if (buffer.size < OGG_HEADER_BYTES) return packets

            // Byte 26 of the 27-byte Ogg page header holds the number of lacing values.
            val segmentCount = buffer[26].toInt() and 0xff
            val segmentTableStart = OGG_HEADER_BYTES
            val dataStart = segmentTableStart + segmentCount
            if (buffer.size < dataStart) return packets

            var payloadSize = 0
            for (i in 0 until segmentCount) {
                payloadSize += buffer[segmentTableStart + i].toInt() and 0xff
            }

            // Example: lacing values 255 and 10 give dataStart 29, payload 265, pageSize 294, and
            // one 265-byte packet.
            val pageSize = dataStart + payloadSize
            if (buffer.size < pageSize) return packets

            var payloadOffset = dataStart
            for (i in 0 until segmentCount) {
                val segmentSize = buffer[segmentTableStart + i].toInt() and 0xff
                if (segmentSize > 0) {
                    pendingPacket.write(buffer, payloadOffset, segmentSize)
                    payloadOffset += segmentSize
                }

                // A lacing value below 255 ends the current packet.
                if (segmentSize < 255) {
                    val packet = pendingPacket.toByteArray()
                    pendingPacket.reset()
                    // OpusHead maps to StreamReset, while OpusTags and empty packets produce
                    // nothing.
                    when {
                        packet.startsWithAscii("OpusHead") -> packets += OggOpusPacket.StreamReset
                        packet.isNotEmpty() && !packet.startsWithAscii("OpusTags") -> {
                            packets += OggOpusPacket.Audio(packet)
                        }
                    }
                }
            }

            buffer = buffer.copyOfRange(pageSize, buffer.size)
            // Past 1 MiB of leftover data, everything is discarded, including any partial packet.
            if (buffer.size > MAX_OGG_BUFFER_BYTES) {
                buffer = ByteArray(0)
                pendingPacket.reset()
                return packets
            }
        }
    }

    private fun findOggCapture(source: ByteArray): Int {
        // With fewer than four bytes this is -1, so the loop body never runs.
        val lastStart = (source.size - 4).coerceAtLeast(-1)
        for (i in 0..lastStart) {
            if (
                source[i] == 'O'.code.toByte() &&
                source[i + 1] == 'g'.code.toByte() &&
                source[i + 2] == 'g'.code.toByte() &&
                source[i + 3] == 'S'.code.toByte()
            ) {
                return i
            }
        }
        return -1
    }

    private fun ByteArray.startsWithAscii(value: String): Boolean {
        if (size < value.length) return false
        return value.indices.all { this[it] == value[it].code.toByte() }
    }

    companion object {
        private const val OGG_HEADER_BYTES = 27
        private const val MAX_OGG_BUFFER_BYTES = 1024 * 1024
    }
}
