/*
 * Picks the floor-request response: a realtime response cancels the pending HTTP call and is
 * returned; otherwise the awaited HTTP response is returned.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.Deferred

internal suspend fun awaitRequestPttFloorHttp(
    realtimeCandidate: PttCommandTransportResponse?,
    httpResponse: Deferred<PttCommandTransportResponse>,
): PttCommandTransportResponse? = if (realtimeCandidate != null) {
    httpResponse.cancel()
    realtimeCandidate
} else {
    httpResponse.await()
}
