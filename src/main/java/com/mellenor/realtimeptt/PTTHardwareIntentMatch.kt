/*
 * Result of matching a key broadcast; match fills in exactly one role per result.
 */
package com.mellenor.realtimeptt

data class PTTHardwareIntentMatch(
    val sourceAction: String,
    val pttPhase: PTTHardwarePhase? = null,
    val isSos: Boolean = false,
    val isCall: Boolean = false,
    val isEndCall: Boolean = false,
)
