/*
 * Picks the local talk phase after publisher activation fails, and shows a retry notice only when
 * this session already owns the floor.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.handlePublisherActivationFailure(
    sessionId: String,
    channelId: String,
    pendingFloorAllowed: Boolean,
    attempt: PttAttemptTrace,
    error: Throwable,
) {
        val ownFloorConfirmed = selectedChannelState?.floor?.ownerSessionId == sessionId
        // Stays pre-transmitting only if talking is still desired, hold is active, and a talk
        // attempt exists on that same selected channel.
        val keepPreTransmitting = desiredTalkingState == TalkingState.TALKING &&
            mutableTerminalState.value.selectedChannelId == channelId &&
            mutableTerminalState.value.holdActive &&
            hasLocalTalkAttempt(channelId)
        updateLocalTalkPhase(
            channelId = channelId,
            phase = when {
                // A confirmed floor wins; a hot pending state also needs pending floor allowed and
                // immediate-ready priming; anything else falls back to requesting the floor.
                ownFloorConfirmed -> LocalTalkPhase.FLOOR_GRANTED
                pendingFloorAllowed &&
                    keepPreTransmitting &&
                    shouldPrimeImmediateTalkReady(channelId) -> LocalTalkPhase.HOT_PENDING_CONFIRM
                else -> LocalTalkPhase.REQUESTING_FLOOR
            },
            attempt = attempt,
            allowDowngrade = true,
        )
        if (ownFloorConfirmed) {
            updateTerminalState {
                it.copy(
                    mediaNotice = appContext.productSafeErrorMessage(
                        error,
                        ProductErrorContext.PTT,
                        R.string.ptt_action_retry,
                    ),
                )
            }
        }
}
