/*
 * Computes the milliseconds left in a fixed tail after a release request, floored at zero.
 */
package com.mellenor.realtimeptt

object PTTReleaseTailPolicy {
    const val POST_RELEASE_TAIL_MS = 120L

    fun remainingMs(releaseRequestedAtElapsedMs: Long, nowElapsedMs: Long): Long =
        (releaseRequestedAtElapsedMs + POST_RELEASE_TAIL_MS - nowElapsedMs).coerceAtLeast(0L)
}
