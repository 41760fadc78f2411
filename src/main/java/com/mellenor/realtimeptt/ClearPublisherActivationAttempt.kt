package com.mellenor.realtimeptt

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

internal fun PTTControlRuntime.clearPublisherActivationAttempt(
    activated: Ref.BooleanRef,
    attemptId: String,
    launchedJob: Job,
) {
    // Keeps the id if activation succeeded or a newer attempt replaced it.
    if (!activated.element && publisherActivationAttemptId == attemptId) {
        publisherActivationAttemptId = ""
    }
    // Identity check stops an old job clearing a newer one.
    if (publisherActivationJob === launchedJob) {
        publisherActivationJob = null
    }
}
