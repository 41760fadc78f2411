/*
 * Waits watchdogMs, then passes a HeartbeatWatchdogExpiry to runtime.onControl with the same
 * generation, channel, session and reason.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.delay

internal class HeartbeatWatchdogTimer(
    private val watchdogMs: Long,
    private val runtime: PTTControlRuntime,
    private val generation: Long,
    private val channelId: String,
    private val sessionId: String,
    private val reason: String,
) {
    suspend fun invoke() {
        delay(watchdogMs)
        runtime.onControl(HeartbeatWatchdogExpiry(runtime, generation, channelId, sessionId, reason, watchdogMs)::invoke)
    }
}
