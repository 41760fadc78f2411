/*
 * The post-release tail goes on under the same conditions as the release itself.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

internal fun PTTControlRuntime.shouldContinuePublisherPostReleaseTail(
    channelId: String,
    attempt: PttAttemptTrace,
    launchedJob: Job
): Boolean = shouldContinueLocalTalkRelease(channelId, attempt, launchedJob)
