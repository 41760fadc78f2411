/*
 * Sends a rebuild_watch_cleared telemetry event for the attempt, leaving out a blank burst id,
 * then records the attempt id as completed for listener recovery.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.emitListenerRebuildWatchCleared(
    currentAttempt: PttAttemptTrace,
    rebuildContext: ListenerRecoveryContext,
) {
    telemetryReporter.emitAsync(
        currentAttempt,
        "listener",
        "client.listener.rebuild_watch_cleared",
        burstId = rebuildContext.burstId.takeIf { it.isNotBlank() },
    )
    listenerRecoveryCompletedAttemptId = currentAttempt.attemptId
}
