/*
 * Picks the floor-release response: a realtime response, when present, cancels the pending HTTP
 * call and wins; otherwise HTTP is awaited and any failure rethrown.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttCommandResponseDto
import kotlinx.coroutines.Deferred

internal suspend fun awaitReleasePttFloorHttp(
    realtimeCandidate: PttCommandResponseDto?,
    httpResponse: Deferred<Result<PttCommandResponseDto>>,
): PttCommandResponseDto = if (realtimeCandidate != null) {
    httpResponse.cancel()
    realtimeCandidate
} else {
    httpResponse.await().getOrThrow()
}
