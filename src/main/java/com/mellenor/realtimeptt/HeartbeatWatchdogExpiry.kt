/*
 * Checks a heartbeat watchdog that has fired and acts only if it is still relevant. It stops if
 * the generation changed, if a heartbeat succeeded since the last start, or on a phone call, no
 * network or a different target channel. Otherwise it logs, records a diagnostic, marks the
 * terminal not joined and schedules a forced rejoin.
 */
package com.mellenor.realtimeptt

import android.util.Log

import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class HeartbeatWatchdogExpiry(
    private val runtime: PTTControlRuntime,
    private val generation: Long,
    private val channelId: String,
    private val sessionId: String,
    private val reason: String,
    private val watchdogMs: Long,
) {
    suspend fun invoke() {
        // A newer heartbeat generation makes this expiry stale, so it returns without clearing
        // heartbeatWatchdogJob.
        if (runtime.heartbeatGeneration != generation) return
        // A start time of zero means no start was recorded, so nothing counts as success. With
        // start 5000, success 5000 counts but 4999 does not.
        val successAfterStart = runtime.heartbeatLastStartElapsedMs > 0L &&
            runtime.heartbeatLastSuccessElapsedMs >= runtime.heartbeatLastStartElapsedMs
        if (successAfterStart || runtime.phoneCallInterrupted || !runtime.networkAvailable || !runtime.isCurrentTargetChannel(channelId)) {
            runtime.heartbeatWatchdogJob = null
            return
        }

        val current: PTTTerminalState = runtime.mutableTerminalState.value
        Log.w(
            "PTTControlRuntime",
            "heartbeat watchdog expired channelId=$channelId sessionId=$sessionId generation=$generation reason=$reason status=${current.websocketStatus}",
        )
        runtime.recordDiagnostic(
            "control.heartbeat_watchdog_expired",
            "warn",
            buildJsonObject {
                put("channel_id", channelId)
                put("session_id", sessionId)
                put("generation", generation)
                put("reason", reason)
                put("watchdog_ms", watchdogMs)
                put("heartbeat_active", runtime.heartbeatJob?.isActive == true)
                put("heartbeat_last_success_age_ms", runtime.heartbeatLastSuccessAgeMs())
                put("websocket_status", current.websocketStatus)
                put("joined", current.joined)
            },
        )
        // Joined is cleared before the rejoin is scheduled, so the terminal state shows the lost
        // session first.
        runtime.updateTerminalState { state ->
            state.copy(
                websocketStatus = runtime.channelRejoinPresentationStatus(state.websocketStatus),
                joined = false,
            )
        }
        runtime.scheduleAutoRejoinSelectedChannel(channelId, "heartbeat_watchdog_$reason", forceProbeJoin = true)
        runtime.deviceDiagnostics?.flushAsync("heartbeat_watchdog")
        runtime.heartbeatWatchdogJob = null
    }
}
