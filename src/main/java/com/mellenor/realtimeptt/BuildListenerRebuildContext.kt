/*
 * Decides whether a listener rebuild should run for an attempt, and records its recovery as
 * completed once the live floor no longer belongs to it.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.buildListenerRebuildContext(currentAttempt: PttAttemptTrace): ListenerRecoveryContext {
    val sessionId = authSession?.sessionId.orEmpty()
    // With no selected channel, the rebuild is skipped without recording completion.
    val state = selectedChannelState ?: return ListenerRecoveryContext(
        shouldRun = false,
        burstId = "",
    )
    val liveAttemptId = state.floor?.attemptId.orEmpty()
    // True only when this session has joined, does not own the floor, no hold is active, and the
    // live floor matches the attempt's channel and id.
    val shouldRebuild =
        state.hasJoinedSession(sessionId) &&
            state.floor?.ownerSessionId != sessionId &&
            !mutableTerminalState.value.holdActive &&
            state.channel.id == currentAttempt.channelId &&
            liveAttemptId == currentAttempt.attemptId

    // The floor moved on or was released: this attempt needs no further recovery.
    if (!shouldRebuild && (liveAttemptId != currentAttempt.attemptId || state.floor == null)) {
        listenerRecoveryCompletedAttemptId = currentAttempt.attemptId
    }

    return ListenerRecoveryContext(
        shouldRun = shouldRebuild,
        burstId = state.floor?.burstId?.takeIf { it.isNotBlank() }.orEmpty(),
    )
}
