package com.mellenor.realtimeptt

/**
 * Suspends until the repository closes the session; any failure reaches the caller.
 */
internal suspend fun VoiceCallWebRtcRuntime.closeMediaSessionAsync(
    callId: String,
    mediaSessionId: String,
) {
    repository.closeMediaSession(callId, mediaSessionId)
}
