/*
 * Sets the channel's local talk phase to FLOOR_GRANTED, tagged with the runtime's current
 * publisher attempt.
 */
package com.mellenor.realtimeptt

internal class LocalTalkFloorGrantedUpdate(
    private val runtime: PTTControlRuntime,
    private val channelId: String,
    ) {
    suspend fun invoke() {
        runtime.updateLocalTalkPhase(channelId, LocalTalkPhase.FLOOR_GRANTED, runtime.activePublisherAttempt)
    }
}
