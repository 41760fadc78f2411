/*
 * Records the attempt's id as the one whose listener recovery has completed.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.markListenerRecoveryCompleted(currentAttempt: PttAttemptTrace) {
    listenerRecoveryCompletedAttemptId = currentAttempt.attemptId
}
