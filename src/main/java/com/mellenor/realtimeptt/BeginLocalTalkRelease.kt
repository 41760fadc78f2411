/*
 * Starts releasing the local talk floor: it sets the phase to RELEASING, then cancels pending
 * prearm, request, activation and standby-expiry work. With native media on, it remembers or
 * clears the trusted remote standby. It returns a plan saying whether this session owns the floor
 * and whether the publisher standby is reused.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.auth.AuthSessionState

internal fun PTTControlRuntime.beginLocalTalkRelease(
    channelId: String,
    session: AuthSessionState,
): LocalTalkReleasePlan {
    val shouldReusePublisherStandby = shouldReusePublisherStandbyOnRelease(channelId)
    pendingReleaseGraceChannelId = ""
    pendingReleaseGraceAttemptId = ""
    localTalkPhase = LocalTalkPhase.RELEASING
    refreshTerminalPublisherState()
    cancelLocalTalkPrearm()
    cancelLocalTalkRequest()
    cancelPublisherActivation()
    cancelPublisherStandbyExpiry()
    if (nativeMediaEnabled) {
        if (shouldReusePublisherStandby) {
            rememberTrustedRemoteStandby(channelId)
        } else {
            clearTrustedRemoteStandby(channelId)
        }
    }
    // ownsFloor is false when no channel or floor is selected, because a null owner never
    // equals the session id.
    return LocalTalkReleasePlan(
        ownsFloor = selectedChannelState?.floor?.ownerSessionId == session.sessionId,
        reuseActivePublisherStandby = shouldReusePublisherStandby,
    )
}
