/*
 * Prepares the publisher for a talk press, after waiting out any unfinished superseded idle
 * prepare job.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

internal suspend fun PTTControlRuntime.localTalkPrearm(channelId: String, attempt: PttAttemptTrace, supersededIdlePrepare: Job?) {
    if (supersededIdlePrepare != null && !supersededIdlePrepare.isCompleted) {
        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.idle_prepare_cancel_wait_started")
        // Suspends until that job finishes, so priming never overlaps it.
        supersededIdlePrepare.join()
        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.idle_prepare_cancel_wait_completed")
    }
    // If mediaRuntime is null, priming is skipped but prearm_ready is still emitted.
    mediaRuntime?.primePublisherForTalk(
        channelId,
        attempt,
        shouldTrustRemoteStandbyForFreshPress(channelId),
    )
    telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.prearm_ready")
}
