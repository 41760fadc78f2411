/*
 * Holds one packet's bytes; equality compares the array by reference.
 */
package com.mellenor.realtimeptt

internal data class PreRollPacket(
    val payload: ByteArray
)
