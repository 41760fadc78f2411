package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

private fun PTTControlRuntime.applyReleaseResponse(
    channelId: String,
    attempt: PttAttemptTrace,
    launchedJob: Job,
) {
    // If this release is no longer current, standby trust and expiry stay untouched.
    if (shouldContinueLocalTalkRelease(channelId, attempt, launchedJob)) {
        rememberTrustedRemoteStandby(channelId)
        schedulePublisherStandbyExpiry(channelId)
    }
}
