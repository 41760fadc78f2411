/*
 * Reports a not-joined drift for the channel, using an empty message if the error has none. It
 * then calls ensureJoined with the reason floor_request_drift.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.auth.AuthSessionState

internal class LocalTalkFloorDriftRecovery(
    private val runtime: PTTControlRuntime,
    private val channelId: String,
    private val error: Throwable,
    private val session: AuthSessionState,
) {
    suspend fun invoke() {
        runtime.handleNotJoinedDrift(channelId, error.message.orEmpty())
        runtime.ensureJoined(channelId, session, "floor_request_drift")
    }
}
