/*
 * Clears publisherPrepareJob only while it still holds launchedJob, so a newer job stays.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

internal fun PTTControlRuntime.clearPublisherPrepareJob(launchedJob: Job) {
    if (publisherPrepareJob == launchedJob) {
        publisherPrepareJob = null
    }
}
