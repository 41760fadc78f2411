package com.mellenor.realtimeptt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal class LocalTalkPrearmCompleted(
    private val prearm: Deferred<Unit>,
    ) {
    suspend fun invoke(scope: CoroutineScope): Boolean {
        // Rethrows prearm's failure or cancellation; true only after successful completion.
        prearm.await()
        return true
    }
}
