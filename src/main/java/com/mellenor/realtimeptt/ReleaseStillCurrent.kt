package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

/**
 * Same check as shouldApplyReleaseResponse; both defer to shouldContinueLocalTalkRelease.
 */
private fun PTTControlRuntime.releaseStillCurrent(
    channelId: String,
    attempt: PttAttemptTrace,
    launchedJob: Job,
): Boolean = shouldContinueLocalTalkRelease(channelId, attempt, launchedJob)
