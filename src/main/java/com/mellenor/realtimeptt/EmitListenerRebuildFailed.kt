/*
 * Sends a client.listener.rebuild_failed telemetry event for the attempt, passing the burst id
 * only when it is non-blank and null otherwise.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.emitListenerRebuildFailed(
    currentAttempt: PttAttemptTrace,
    rebuildContext: ListenerRecoveryContext,
) {
    telemetryReporter.emitAsync(
        currentAttempt,
        "listener",
        "client.listener.rebuild_failed",
        burstId = rebuildContext.burstId.takeIf { it.isNotBlank() },
    )
}
