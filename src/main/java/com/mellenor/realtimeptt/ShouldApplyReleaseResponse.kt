package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

/**
 * True only while shouldContinueLocalTalkRelease holds for this attempt and job.
 */
private fun PTTControlRuntime.shouldApplyReleaseResponse(
    channelId: String,
    attempt: PttAttemptTrace,
    launchedJob: Job,
): Boolean = shouldContinueLocalTalkRelease(channelId, attempt, launchedJob)
