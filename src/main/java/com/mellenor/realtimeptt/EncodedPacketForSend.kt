/*
 * Pairs one encoded audio payload with a flag marking it as pre-roll.
 */
package com.mellenor.realtimeptt

internal data class EncodedPacketForSend(
  val payload: ByteArray,
  val preRoll: Boolean,
)
