/*
 * Sends the HTTP floor request only after a fixed delay, giving the realtime request a head start
 * in the race.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.delay

internal suspend fun PTTControlRuntime.requestHttpFallbackFloor(
    channelId: String,
    attempt: PttAttemptTrace,
): PttCommandTransportResponse {
    delay(floorRequestHttpRaceDelayMs)
    return requestPttFloorHttp(channelId, attempt, "http_race")
}
