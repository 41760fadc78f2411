/*
 * Keeps one stream's decoder together with its sequence counters, which accept updates for each
 * incoming frame.
 */
package com.mellenor.realtimeptt

internal data class PlayoutStreamState(
    val decoder: NativePTTPlayoutDecoder,
    var lastSequence: Long = -1L,
    var missingFrames: Long = 0L,
    var droppedFrames: Long = 0L
) {
    // Drops duplicate or out-of-order sequences and counts frames skipped since the last accepted one.
    fun accept(sequence: Long): PlayoutSequenceDecision {
        val previousSequence = lastSequence
        // A lastSequence of -1 means nothing has been accepted yet, so the first frame always
        // passes with no gap.
        if (previousSequence >= 0L && sequence <= previousSequence) {
            droppedFrames += 1L
            // A rejected frame leaves lastSequence unchanged.
            return PlayoutSequenceDecision(false, previousSequence, 0L)
        }

        // Example: previous 5 and sequence 9 give a gap of 3 (frames 6, 7 and 8).
        val gapFrames = if (previousSequence >= 0L && sequence > previousSequence + 1L) {
            sequence - previousSequence - 1L
        } else {
            0L
        }
        missingFrames += gapFrames
        lastSequence = sequence
        return PlayoutSequenceDecision(true, previousSequence, gapFrames)
    }
}
