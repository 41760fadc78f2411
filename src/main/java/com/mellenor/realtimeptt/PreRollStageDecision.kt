/*
 * Result of one staging step: packets to send now plus counts, all defaulting to empty.
 */
package com.mellenor.realtimeptt

internal data class PreRollStageDecision(
    val sendPackets: List<EncodedPacketForSend> = emptyList(),
    val buffered: Int = 0,
    val dropped: Int = 0,
    val flushed: Int = 0,
    val queuedAfter: Int = 0
)
