/*
 * Bundles the settings for one Opus encoder profile, with a default cap on packet size.
 */
package com.mellenor.realtimeptt

data class NativeOpusCodecConfig(
    val id: String,
    val bitrateBps: Int,
    val useVbr: Boolean,
    val complexity: Int,
    val maxPacketBytes: Int = NativeOpusCodec.MAX_PACKET_BYTES,
)
