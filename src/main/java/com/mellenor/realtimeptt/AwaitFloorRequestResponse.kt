/*
 * Waits for whichever answer to a floor request arrives first: the direct command result or a
 * grant event. Each answer is wrapped in a transport response whose label records which of the two
 * paths produced it.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttCommandResponseDto
import com.mellenor.realtimeptt.core.network.PttRealtimeCommandDto
import com.mellenor.realtimeptt.core.network.PttRealtimeCommandResultDto
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.selects.select

internal suspend fun PTTControlRuntime.awaitFloorRequestResponse(
    commandDeferred: CompletableDeferred<PttRealtimeCommandResultDto>,
    grantDeferred: CompletableDeferred<PttCommandResponseDto>,
    command: PttRealtimeCommandDto,
): PttCommandTransportResponse {
    // select resumes with the first deferred to complete; the other deferred is left pending and
    // is not cancelled here.
    return select {
        commandDeferred.onAwait { dto ->
            toRealtimeTransportResponse(dto, command)
        }
        grantDeferred.onAwait { dto ->
            dto.realtimeEventResponse()
        }
    }
}

private fun PTTControlRuntime.toRealtimeTransportResponse(
    dto: PttRealtimeCommandResultDto,
    command: PttRealtimeCommandDto,
): PttCommandTransportResponse {
    // With no auth session, the session id becomes empty rather than failing the conversion.
    val sessionId = authSession?.sessionId.orEmpty()
    return PttCommandTransportResponse(
        response = dto.toFloorCommandResponse(command.channelId, selectedChannelState, sessionId),
        transport = "realtime",
    )
}

private fun PttCommandResponseDto.realtimeEventResponse(): PttCommandTransportResponse {
    return PttCommandTransportResponse(
        response = this,
        transport = "realtime_event",
    )
}
