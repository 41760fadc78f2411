/*
 * Keeps a heartbeat going only while its generation, joined session and selected channel still
 * match.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.shouldContinueHeartbeat(generation: Long, channelId: String, sessionId: String): Boolean {
    if (heartbeatGeneration != generation) return false
    if (!selectedChannelState.hasJoinedSession(sessionId)) return false
    // A null selection or null channel yields false.
    return selectedChannelState?.channel?.id == channelId
}
