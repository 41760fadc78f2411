/*
 * Applies a floor-released command response in order: channel state and event, then async
 * publisher telemetry, then clearing of the local talk attempt, then restoring outbound direct
 * PTT.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttCommandResponseDto

internal suspend fun PTTControlRuntime.applyFloorReleased(
    response: PttCommandResponseDto,
    attempt: PttAttemptTrace?,
    channelId: String,
) {
    applyChannelState(stateForRealtimePTTEvent(response.event, response.state))
    applyPTTEvent(response.event)
    telemetryReporter.emitAsync(
        attempt,
        "publisher",
        "client.publisher.floor_released",
        burstId = response.state.floor?.burstId?.takeIf { it.isNotBlank() },
    )
    // A newer attempt on this channel is kept; only a matching attempt, or none at all, leads to
    // clearing.
    if (matchesLocalTalkAttempt(channelId, attempt) || !hasLocalTalkAttempt(channelId)) {
        clearLocalTalkAttempt()
    }
    if (!nativeMediaEnabled) {
        restoreOutboundDirectPttIfNeeded(channelId)
    } else {
        restoreOutboundDirectPttAndResumeIdle(channelId)
    }
}
