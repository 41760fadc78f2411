/*
 * Decides whether a minimum local talk burst continues, using the same checks as local talk
 * release.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

internal fun PTTControlRuntime.shouldContinueMinimumLocalTalkBurst(channelId: String, attempt: PttAttemptTrace, launchedJob: Job): Boolean =
    shouldContinueLocalTalkRelease(channelId, attempt, launchedJob)
