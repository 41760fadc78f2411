/*
 * Settles a floor release between the HTTP and realtime attempts: an HTTP success wins and cancels
 * the realtime attempt.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttCommandResponseDto
import kotlinx.coroutines.Deferred

internal suspend fun PTTControlRuntime.resolveReleasePttFloorRealtime(
    httpResult: Result<PttCommandResponseDto>,
    realtimeResponse: Deferred<PttCommandResponseDto?>,
): PttCommandResponseDto {
    val httpError = httpResult.exceptionOrNull()
    if (httpError == null) {
        realtimeResponse.cancel()
        return httpResult.getOrThrow()
    }
    // Only an error meaning the release was already handled falls back to the realtime reply; any
    // other HTTP error is rethrown.
    if (!isFloorReleaseAlreadyHandled(httpError)) {
        throw httpError
    }
    val realtimeCandidate = realtimeResponse.await()
    // If realtime also gave no reply, the original HTTP error propagates.
    if (realtimeCandidate == null) {
        throw httpError
    }
    realtimeResponse.cancel()
    return realtimeCandidate
}
