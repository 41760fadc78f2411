/*
 * Polls every 25 ms whether a prepared publisher standby on one channel is still claimed and not
 * captured, and discards it once the grace period passes without the option to extend, or once a
 * hard cap 4 s past the grace period passes. However the loop ends, the finally block calls
 * finishPublisherStandby with this coroutine's own Job.
 */
package com.mellenor.realtimeptt

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun PTTControlRuntime.publisherStandbyExpiryTask(
    requestScope: CoroutineScope,
    graceMillis: Long,
    channelId: String,
) {
    val selfJob = requestScope.coroutineContext[Job]
    try {
        val startedAt = SystemClock.elapsedRealtime()
        // Hard upper bound that applies even while the standby can still be extended.
        val maximumGraceMillis = graceMillis + 4_000L
        while (true) {
            val (hasCaptureHold, canExtend, claimed) = onControl {
                Triple(
                    publisherCaptureHolds.containsKey(channelId),
                    publisherStandbySnapshot(channelId)?.canExtend == true,
                    preparedPtt?.standbyChannelId == channelId,
                )
            }
            val elapsedMillis = SystemClock.elapsedRealtime() - startedAt
            // A lost claim or a capture hold ends the watch without discarding anything.
            if (!claimed || hasCaptureHold) break
            val normalFenceExpired = elapsedMillis >= graceMillis
            val emergencyFenceExpired = elapsedMillis >= maximumGraceMillis
            // With graceMillis 1000, a non-extendable standby is discarded at 1000 ms; an
            // extendable one lasts until 5000 ms.
            if (
                (normalFenceExpired && !canExtend) ||
                emergencyFenceExpired
            ) {
                mediaRuntime?.discardPreparedPublisher(channelId)
                onControl { clearPublisherStandby(channelId) }
                break
            }
            delay(25L)
        }
    } finally {
        onControl { finishPublisherStandby(selfJob) }
    }
}
