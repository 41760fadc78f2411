package com.mellenor.realtimeptt

/**
 * Snapshot of what a capture session had handed to the sender when its send boundary closed. A
 * last enqueue time of 0 means nothing was ever enqueued.
 */
internal data class CaptureReleaseBoundary(
    val channelId: String,
    val attempt: PttAttemptTrace?,
    val lastEnqueuedSequence: Long,
    val lastEnqueuedAtElapsedMs: Long,
    val enqueuedFrameCount: Long,
)
