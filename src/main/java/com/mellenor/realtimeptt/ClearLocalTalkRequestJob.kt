/*
 * Clears localTalkRequestJob only if a newer job has not replaced it.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

internal fun PTTControlRuntime.clearLocalTalkRequestJob(launchedJob: Job) {
    if (localTalkRequestJob === launchedJob) {
        localTalkRequestJob = null
    }
}
