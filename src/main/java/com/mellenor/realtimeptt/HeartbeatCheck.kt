package com.mellenor.realtimeptt

/**
 * True only while the generation, the joined session and the selected channel all still match.
 */
private fun PTTControlRuntime.heartbeatCheck(generation: Long, channelId: String, sessionId: String): Boolean {
    if (heartbeatGeneration != generation) return false
    if (!hasJoinedSession(selectedChannelState, sessionId)) return false
    return selectedChannelState?.channel?.id == channelId
}
