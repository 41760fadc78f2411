/*
 * Sorts a failed floor release into three cases and emits a matching publisher telemetry event for
 * each. An already-handled release or a not-joined drift both drop the local talk attempt and
 * restore outbound direct PTT, and also resume idle when native media is on. Any other error only
 * reports the failure.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.auth.AuthSessionState

internal suspend fun PTTControlRuntime.handleReleaseError(
    channelId: String,
    error: Throwable,
    attempt: PttAttemptTrace?,
    session: AuthSessionState,
) {
    when {
        isFloorReleaseAlreadyHandled(error) -> {
            telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.release_already_handled")
            clearLocalTalkAttempt()
            // Unlike the drift branch, this clears the floor state this session owned on the
            // channel.
            clearLocalOwnedFloorState(channelId, session.sessionId)
            if (nativeMediaEnabled) {
                restoreOutboundDirectPttAndResumeIdle(channelId)
            } else {
                restoreOutboundDirectPttIfNeeded(channelId)
            }
        }

        isSessionNotJoinedError(error) -> {
            telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.release_drift")
            handleNotJoinedDrift(channelId, error.message.orEmpty())
            clearLocalTalkAttempt()
            if (nativeMediaEnabled) {
                restoreOutboundDirectPttAndResumeIdle(channelId)
            } else {
                restoreOutboundDirectPttIfNeeded(channelId)
            }
        }

        else -> {
            // Any other error keeps the attempt and floor state.
            telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.release_failed")
        }
    }
}
