/*
 * Bundles the channel, session, attempt and prearm Deferred into one object. Its invoke forwards
 * them to runtime.maybeStartPendingFloorPublisherActivation.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.auth.AuthSessionState

import kotlinx.coroutines.Deferred

internal class LocalTalkOptimisticActivation(
    private val runtime: PTTControlRuntime,
    private val channelId: String,
    private val session: AuthSessionState,
    private val attempt: PttAttemptTrace,
    private val prearm: Deferred<Unit>,
    ) {
    suspend fun invoke() {
        runtime.maybeStartPendingFloorPublisherActivation(channelId, session, attempt, prearm)
    }
}
