/*
 * Asks the runtime for the talk floor. On a session-not-joined error it emits drift telemetry,
 * runs the rejoin recovery through onControl and retries. Any other error emits failure telemetry
 * and is rethrown.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.auth.AuthSessionState

internal class LocalTalkFloorRequest(
    private val runtime: PTTControlRuntime,
    private val channelId: String,
    private val attempt: PttAttemptTrace,
    private val session: AuthSessionState,
) {
    suspend fun invoke(): PttCommandTransportResponse {
        return try {
            runtime.requestPttFloor(channelId, attempt)
        } catch (error: Throwable) {
            if (runtime.isSessionNotJoinedError(error)) {
                runtime.telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.floor_request_drift")
                runtime.onControl(LocalTalkFloorDriftRecovery(runtime, channelId, error, session)::invoke)
                // This is the only retry, and an error here goes to the caller with no further
                // telemetry or recovery.
                runtime.requestPttFloor(channelId, attempt)
            } else {
                runtime.telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.floor_request_failed")
                throw error
            }
        }
    }
}
