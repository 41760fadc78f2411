package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

private fun PTTControlRuntime.releaseCommandStillCurrent(
    channelId: String,
    attempt: PttAttemptTrace,
    launchedJob: Job,
): Boolean {
    // Alias for shouldContinueLocalTalkRelease; it adds no extra condition.
    return shouldContinueLocalTalkRelease(channelId, attempt, launchedJob)
}
