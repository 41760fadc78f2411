/*
 * Cancels the pending realtime floor request once another response arrives, then returns that
 * other response unchanged.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.Deferred

internal fun cancelRealtimeOnResponse(
    response: PttCommandTransportResponse,
    realtimeResponse: Deferred<PttCommandTransportResponse>,
): PttCommandTransportResponse {
    realtimeResponse.cancel()
    return response
}
