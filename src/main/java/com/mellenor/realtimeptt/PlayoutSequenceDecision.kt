package com.mellenor.realtimeptt

/**
 * Result of checking a playout sequence: whether it is accepted, the previous sequence and the lost frames.
 */
internal data class PlayoutSequenceDecision(
    val accepted: Boolean,
    val previousSequence: Long,
    val missingFrames: Long,
)
