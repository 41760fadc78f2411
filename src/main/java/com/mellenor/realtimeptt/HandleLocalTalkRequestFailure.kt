/*
 * Handles a failed local talk request by ignoring stale attempts and trying edge home-mismatch
 * recovery first. Otherwise it clears the attempt, shows a product-safe error and re-arms native
 * media.
 */
package com.mellenor.realtimeptt

internal suspend fun PTTControlRuntime.handleLocalTalkRequestFailure(
    channelId: String,
    attempt: PttAttemptTrace,
    error: Throwable
) {
    if (!matchesLocalTalkAttempt(channelId, attempt)) return
    // When recovery reports success, the attempt and state are left untouched.
    if (recoverFromEdgePTTHomeMismatch(channelId, attempt, error)) return
    clearLocalTalkAttempt()
    updateTerminalState {
        it.copy(
            mediaNotice = appContext.productSafeErrorMessage(
                error = error,
                context = ProductErrorContext.PTT,
                fallbackRes = R.string.ptt_action_retry
            )
        )
    }
    if (nativeMediaEnabled) {
        maybeEnsureIdleListener()
        maybePreparePublisher(selectedChannelState)
    }
}
