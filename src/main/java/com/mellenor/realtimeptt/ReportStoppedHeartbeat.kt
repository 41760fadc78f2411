/*
 * Logs that the heartbeat stopped for a channel and session, but only while the given generation
 * is still the current one.
 */
package com.mellenor.realtimeptt

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PTTControlRuntime.reportStoppedHeartbeat(
    generation: Long,
    channelId: String,
    sessionId: String,
) {
        // A stale generation records nothing, so a superseded heartbeat loop cannot log a stop on
        // behalf of the active one.
        if (heartbeatGeneration == generation) {
            recordDiagnostic(
                "control.heartbeat_stopped",
                payload = buildJsonObject {
                    put("channel_id", channelId)
                    put("session_id", sessionId)
                    put("generation", generation)
                    put("reason", "not_current_or_not_joined")
                    put("websocket_status", mutableTerminalState.value.websocketStatus)
                },
            )
        }
}
