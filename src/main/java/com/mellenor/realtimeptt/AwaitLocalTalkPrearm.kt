/*
 * Suspends until the prearm finishes, then returns true; a failed prearm throws from await.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.Deferred

internal suspend fun PTTControlRuntime.awaitLocalTalkPrearm(prearm: Deferred<Unit>): Boolean {
    prearm.await()
    return true
}
