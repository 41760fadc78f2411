/*
 * Internal value pairing an assignment id and generation with an elapsed-time deadline and reason.
 */
package com.mellenor.realtimeptt

internal data class EdgeRealtimeSuppression(
    val assignmentId: String,
    val generation: Long,
    val untilElapsedMs: Long,
    val reason: String
)
