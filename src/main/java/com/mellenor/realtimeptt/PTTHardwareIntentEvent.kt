/*
 * A timestamped PTT phase for a source action, stamped when the event is created.
 */
package com.mellenor.realtimeptt

data class PTTHardwareIntentEvent(
    val action: String,
    val phase: PTTHardwarePhase,
    val receivedAtMs: Long = System.currentTimeMillis(),
)
