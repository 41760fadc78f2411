/*
 * After a delay, this fetches the runtime assignment again, prepares an edge connect target from
 * it and logs a preflight diagnostic. If the recovery action asks for it, the terminal is marked
 * as reconnecting and a fast reconnect is scheduled. Missing auth, no network or a phone call ends
 * the attempt quietly. A deferring terminal state or a failed fetch schedules the attempt again.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PTTControlRuntime.runtimeAssignmentReacquisitionTask(
    delayMs: Long,
    reason: String,
) {
    delay(delayMs)
    // This is cleared before any early return, so the field no longer points at this run once it
    // is done.
    runtimeAssignmentRecoveryJob = null
    if (authSession?.authenticated != true || !networkAvailable || phoneCallInterrupted) {
        return
    }
    if (shouldDeferRuntimeAssignmentSwitch(mutableTerminalState.value)) {
        // A deferred switch retries after 2 s, not the default delay used when the fetch fails.
        scheduleRuntimeAssignmentReacquisition(reason, 2_000L)
        return
    }

    val reacquiredAssignment = reacquireRuntimeAssignmentForConnect("scheduled_$reason")
    if (reacquiredAssignment == null) {
        scheduleRuntimeAssignmentReacquisition(reason)
        return
    }

    val preparedTarget = prepareEdgeRealtimeConnectTarget(
        assignment = reacquiredAssignment,
        reason = "scheduled_$reason",
    )
    // The action is chosen after the edge target is prepared, from socket presence and the current
    // websocket status.
    val action = runtimeAssignmentRecoveryAction(
        socketPresent = webSocket != null,
        websocketStatus = mutableTerminalState.value.websocketStatus,
    )
    recordDiagnostic(
        "control.runtime_assignment_preflight_complete",
        payload = buildJsonObject {
            put("reason", reason)
            put("prepared_edge", preparedTarget != null)
            put("active_transport", activeRealtimeTarget?.kind?.name?.lowercase().orEmpty())
            put("socket_present", webSocket != null)
            put("websocket_status", mutableTerminalState.value.websocketStatus)
            put("recovery_action", action.name.lowercase())
        },
    )

    if (action == RuntimeAssignmentRecoveryAction.RECOVER_MISSING_SOCKET) {
        updateTerminalState {
            it.copy(
                websocketStatus = "reconnecting",
                mediaNotice = "",
            )
        }
        scheduleReconnect(fastReconnectDelayMs)
    }
}
