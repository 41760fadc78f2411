/*
 * Runs one publisher activation in a coroutine: onControl decides whether to start, the publisher
 * is ensured, and the outcome is reported with the owning Job so the runtime can tell which
 * activation finished.
 */
package com.mellenor.realtimeptt

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun CoroutineScope.runPublisherActivation(
    runtime: PTTControlRuntime,
    allowPendingFloor: Boolean,
    channelId: String,
    attempt: PttAttemptTrace?,
    sendAuthorized: Boolean,
    sessionId: String,
    attemptId: String,
) {
    val ownerJob = coroutineContext[Job]
    var activated = false
    try {
        val shouldActivate = runtime.onControl(runtime.requestPublisherShouldRun(channelId, sessionId, allowPendingFloor))
        if (shouldActivate) {
            // Marked as done whether or not a media runtime is present.
            runtime.mediaRuntime?.ensurePublisher(channelId, attempt, sendAuthorized)
            activated = true
        }
    } catch (error: Throwable) {
        // Cancellation is rethrown so it is neither logged nor reported as a publisher failure.
        if (error is CancellationException) throw error
        Log.w("PTTControlRuntime", "Failed to activate publisher: ${error.message}")
        runtime.onControl(runtime.requestPublisherFailure(sessionId, channelId, allowPendingFloor, attempt, error))
    } finally {
        runtime.onControl(runtime.publisherActivationResult(
            activated,
            attemptId,
            ownerJob,
        ))
    }
}
