/*
 * Picks how to treat a runtime assignment before connecting, spaces out reacquire retries, and
 * tells whether push-to-talk activity should postpone an assignment switch. Missing or malformed
 * assignment data leads to REACQUIRE, while unreadable or close deadlines lead to REFRESH.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.RuntimeAssignmentDto
import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState
import java.time.Instant

private val runtimeAssignmentSwitchBlockingPublisherStates = setOf(
    "requesting",
    "connecting",
    "talking",
    "releasing",
)

internal fun runtimeAssignmentConnectAction(
    assignment: RuntimeAssignmentDto?,
    now: Instant,
): RuntimeAssignmentConnectAction {
    if (assignment == null) {
        return RuntimeAssignmentConnectAction.REACQUIRE
    }
    // At least one endpoint must have all four fields filled, so an empty endpoint list fails this
    // check.
    if (
        assignment.assignmentId.isBlank() ||
        assignment.generation <= 0L ||
        assignment.endpoints.none { endpoint ->
            endpoint.nodeId.isNotBlank() &&
                endpoint.realtimeWssUrl.isNotBlank() &&
                endpoint.sessionExchangeUrl.isNotBlank() &&
                endpoint.ticket.isNotBlank()
        }
    ) {
        return RuntimeAssignmentConnectAction.REACQUIRE
    }
    // An unparsable time asks for a refresh of the assignment, not a new one.
    val refreshAfter = parseRuntimeAssignmentLifecycleInstant(assignment.refreshAfter)
        ?: return RuntimeAssignmentConnectAction.REFRESH
    val connectUntil = parseRuntimeAssignmentLifecycleInstant(assignment.connectUntil)
        ?: return RuntimeAssignmentConnectAction.REFRESH
    val continueUntil = parseRuntimeAssignmentLifecycleInstant(assignment.continueUntil)
        ?: return RuntimeAssignmentConnectAction.REFRESH
    // refreshAfter needs more than 5 s left and the other two need more than 30 s; exactly 5 s
    // left still gives REFRESH.
    if (
        refreshAfter.isAfter(now.plusSeconds(5L)) &&
        connectUntil.isAfter(now.plusSeconds(30L)) &&
        continueUntil.isAfter(now.plusSeconds(30L))
    ) {
        return RuntimeAssignmentConnectAction.USE_CURRENT
    }
    return RuntimeAssignmentConnectAction.REFRESH
}

// Exponential backoff starting at 15 s, doubling per failure, capped at 5 minutes.
internal fun runtimeAssignmentReacquireBackoffMs(failureCount: Int): Long {
    val normalizedFailureCount = failureCount.coerceAtLeast(1)
    // Failure counts 1 to 5 give 15, 30, 60, 120 and 240 s; from 6 on the 480 s result is cut to
    // 300 s, and the cap keeps the shift small for any count.
    val exponent = (normalizedFailureCount - 1).coerceAtMost(5)
    return minOf(
        300_000L,
        15_000L * (1L shl exponent),
    )
}

internal fun shouldDeferRuntimeAssignmentSwitch(state: PTTTerminalState): Boolean {
    return state.holdActive ||
        state.publisherStatus in runtimeAssignmentSwitchBlockingPublisherStates ||
        state.isReceivingRemoteTalk() ||
        state.directCallActive
}

/**
 * Trims surrounding whitespace, and a parse failure gives null instead of throwing.
 */
private fun parseRuntimeAssignmentLifecycleInstant(value: String): Instant? {
    return runCatching { Instant.parse(value.trim()) }.getOrNull()
}
