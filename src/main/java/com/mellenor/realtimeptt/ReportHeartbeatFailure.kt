/*
 * Records a heartbeat failure diagnostic and, for not-joined failures, hands off to drift handling
 * and a device diagnostics flush.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.ApiException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PTTControlRuntime.reportHeartbeatFailure(error: Throwable, channelId: String, sessionId: String, generation: Long, notJoined: Boolean, reason: String) {
    // Only the current generation counts and logs failures; a stale generation goes straight to
    // the not-joined check.
    if (heartbeatGeneration == generation) {
        heartbeatFailureCountForGeneration += 1
        val eventType = if (notJoined) "control.heartbeat_not_joined" else "control.heartbeat_failure"
        recordDiagnostic(
            eventType,
            "warn",
            buildJsonObject {
                put("channel_id", channelId)
                put("session_id", sessionId)
                put("generation", generation)
                put("reason", reason)
                put("failure_count", heartbeatFailureCountForGeneration)
                put("http_code", (error as? ApiException)?.httpCode ?: 0)
                put("message", error.message ?: "")
                // The current websocket status ties the failure to the connection state at that
                // moment.
                put("websocket_status", mutableTerminalState.value.websocketStatus)
            },
        )
    }
    // Ordinary failures stop here; the drift handling and flush run even for stale generations.
    if (!notJoined) return
    handleNotJoinedDrift(channelId, error.message ?: "")
    // If deviceDiagnostics is null, no flush happens.
    deviceDiagnostics?.flushAsync("heartbeat_not_joined")
}
