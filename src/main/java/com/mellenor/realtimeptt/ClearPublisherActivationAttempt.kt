/*
 * Ends a publisher activation attempt, clearing the attempt id only when activation failed and
 * that id is still current.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.Job

internal fun PTTControlRuntime.clearPublisherActivationAttempt(
    activated: Boolean,
    attemptId: String,
    launchedJob: Job,
) {
    if (!activated && publisherActivationAttemptId == attemptId) {
        publisherActivationAttemptId = ""
    }
    // The identity check leaves a newer launched job in place.
    if (publisherActivationJob === launchedJob) {
        publisherActivationJob = null
    }
}
