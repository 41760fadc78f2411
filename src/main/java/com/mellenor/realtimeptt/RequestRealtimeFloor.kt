/*
 * Requests the floor over the realtime command path, forwarding the command and attempt trace
 * unchanged.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttRealtimeCommandDto

internal suspend fun PTTControlRuntime.requestRealtimeFloor(
    command: PttRealtimeCommandDto,
    attempt: PttAttemptTrace,
): PttCommandTransportResponse {
    return sendPTTFloorRequestCommand(command, attempt)
}
