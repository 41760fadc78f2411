/*
 * Suspends until some other code completes the deferred, then returns that realtime command result
 * unchanged.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttRealtimeCommandResultDto
import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitCommandResult(deferred: CompletableDeferred<PttRealtimeCommandResultDto>): PttRealtimeCommandResultDto {
    return deferred.await()
}
