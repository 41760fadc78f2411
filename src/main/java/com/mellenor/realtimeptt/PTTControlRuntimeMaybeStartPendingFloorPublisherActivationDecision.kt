package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.auth.AuthSessionState

/**
 * Only the session's sessionId is passed on; the rest of the session state is unused here.
 */
internal fun PTTControlRuntime.maybeStartPendingFloorPublisherActivationDecision(
    channelId: String,
    session: AuthSessionState,
    attempt: PttAttemptTrace
): PendingFloorActivationAction = evaluatePendingFloorActivation(channelId = channelId, sessionId = session.sessionId, attempt = attempt)
