/*
 * Result of one probe stage: whether it passed, plus its detail or error text.
 */
package com.mellenor.realtimeptt

data class NativeMediaProbeOutcome(
    val stage: NativeMediaProbeStage,
    val success: Boolean,
    val message: String
)
