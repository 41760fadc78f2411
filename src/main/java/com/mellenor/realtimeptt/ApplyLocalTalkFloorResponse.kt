/*
 * Handles a talk-floor reply: stale or released attempts stop prearming, while current ones apply
 * the reply's event and let floor ownership decide the publisher.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttCommandResponseDto
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import kotlinx.coroutines.launch

internal suspend fun PTTControlRuntime.applyLocalTalkFloorResponse(channelId: String, attempt: PttAttemptTrace?, response: PttCommandResponseDto, session: AuthSessionState) {
    // If either check fails, the reply's event is dropped and the prepared publisher is disarmed.
    if (!matchesLocalTalkAttempt(channelId, attempt) || !shouldContinueReleasedAttempt(channelId, attempt)) {
        cancelLocalTalkPrearm()
        if (nativeMediaEnabled) workerScope.launch { disarmLocalTalkPublisher(channelId) }
        return
    }
    applyPTTEvent(response.event, enqueueForReplay = false)
    // Activates only when the updated floor names this session as owner; otherwise disarms off the
    // caller's coroutine.
    if (nativeMediaEnabled && selectedChannelState?.floor?.ownerSessionId == session.sessionId) {
        requestPublisherActivation(channelId, activePublisherAttempt)
    } else if (nativeMediaEnabled) {
        workerScope.launch { disarmLocalTalkPublisher(channelId) }
    }
}
