package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

private fun PTTControlRuntime.rememberStandbyIfReleaseCurrent(
    channelId: String,
    attempt: PttAttemptTrace,
    launchedJob: Job,
) {
    // Standby is only remembered while this job's release is still current.
    if (shouldContinueLocalTalkRelease(channelId, attempt, launchedJob)) {
        rememberTrustedRemoteStandby(channelId)
        schedulePublisherStandbyExpiry(channelId)
    }
}
