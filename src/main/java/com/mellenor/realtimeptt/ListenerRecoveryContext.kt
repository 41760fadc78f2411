/*
 * Pairs a run flag with the burst id that a listener recovery applies to.
 */
package com.mellenor.realtimeptt

internal data class ListenerRecoveryContext(
    val shouldRun: Boolean,
    val burstId: String,
)
