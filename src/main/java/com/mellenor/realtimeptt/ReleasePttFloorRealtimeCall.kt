/*
 * Sends the release command over realtime and converts any reply to a command response; a null
 * reply yields null.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttCommandResponseDto
import com.mellenor.realtimeptt.core.network.PttRealtimeCommandDto

internal suspend fun PTTControlRuntime.releasePttFloorRealtimeCall(
    realtimeCommand: PttRealtimeCommandDto,
): PttCommandResponseDto? = sendPTTCommand(realtimeCommand)?.toCommandResponse()
