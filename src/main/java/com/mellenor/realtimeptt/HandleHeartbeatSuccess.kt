/*
 * Applies a successful heartbeat reply only while it still belongs to the current heartbeat
 * generation. It handles the per-channel results, stamps the success time, clears the failure
 * count, reports the first success of each generation once, then repairs realtime control.
 */
package com.mellenor.realtimeptt

import android.os.SystemClock
import com.mellenor.realtimeptt.core.network.PttHeartbeatChannelResultDto
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PTTControlRuntime.handleHeartbeatSuccess(
    generation: Long,
    channelId: String,
    heartbeatResults: List<PttHeartbeatChannelResultDto>,
    sessionId: String,
    reason: String,
) {
        // A reply from an older generation is dropped, so it cannot reset the current run's time
        // or failure count.
        if (heartbeatGeneration != generation) {
            return
        }
        handleSecondaryHeartbeatResults(channelId, heartbeatResults)
        heartbeatLastSuccessElapsedMs = SystemClock.elapsedRealtime()
        heartbeatFailureCountForGeneration = 0
        // Only the first success in each generation is logged and flushed; later successes skip
        // straight to the repair step.
        if (heartbeatFirstSuccessReportedGeneration != generation) {
            heartbeatFirstSuccessReportedGeneration = generation
            recordDiagnostic(
                "control.heartbeat_success",
                payload = buildJsonObject {
                    put("channel_id", channelId)
                    put("channel_count", heartbeatResults.size)
                    put("session_id", sessionId)
                    put("generation", generation)
                    put("reason", reason)
                    put("mode", "minimal")
                    // Time from the last recorded heartbeat start to this success, e.g. start 1000
                    // ms and success 1250 ms give 250.
                    put("elapsed_ms", heartbeatLastSuccessElapsedMs - heartbeatLastStartElapsedMs)
                    put("websocket_status", mutableTerminalState.value.websocketStatus)
                },
            )
            deviceDiagnostics?.flushAsync("heartbeat_success")
        }
        repairRealtimeControlAfterHealthyHeartbeat(channelId)
}
