/*
 * Clears the stored standby expiry job only if no newer job has replaced it.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

internal fun PTTControlRuntime.clearPublisherStandbyExpiryJob(launchedJob: Job) {
    if (publisherStandbyExpiryJob === launchedJob) {
        publisherStandbyExpiryJob = null
    }
}
