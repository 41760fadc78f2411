/*
 * Resets the release-job state only if the finished job is still the current one, so a newer job's
 * state survives.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

internal fun PTTControlRuntime.clearLocalTalkReleaseJob(launchedJob: Job) {
    if (localTalkReleaseJob === launchedJob) {
        localTalkReleaseJob = null
        pendingReleaseGraceChannelId = ""
        pendingReleaseGraceAttemptId = ""
    }
}
