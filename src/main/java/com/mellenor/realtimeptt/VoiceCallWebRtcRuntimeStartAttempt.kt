package com.mellenor.realtimeptt

/**
 * Suspends until awaitConnected on this observer returns or throws.
 */
internal suspend fun VoiceCallWebRtcRuntime.VoiceCallPeerObserver.awaitObserverConnected() {
    awaitConnected()
}
