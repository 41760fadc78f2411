/*
 * Delays the HTTP floor release by floorReleaseHttpRaceDelayMs, then returns its outcome as a
 * Result instead of throwing.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttCommandResponseDto
import kotlinx.coroutines.delay

internal suspend fun PTTControlRuntime.releasePttFloorHttpFallback(channelId: String): Result<PttCommandResponseDto> {
    delay(floorReleaseHttpRaceDelayMs)
    return runCatching {
        releasePttFloorHttp(channelId)
    }
}
