/*
 * Fetches a fresh runtime assignment on the control thread and keeps it only if it can be
 * connected right now, then saves it in the session store. Each failure raises a counter, which
 * sets a backoff deadline and a retry flag. A success resets that state. Both outcomes are
 * recorded as diagnostics.
 */
package com.mellenor.realtimeptt

import android.os.SystemClock
import android.util.Log

import com.mellenor.realtimeptt.core.network.ApiException
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentDto
import com.mellenor.realtimeptt.core.network.requireData

import java.time.Instant
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PTTControlRuntime.reacquireRuntimeAssignmentForConnect(reason: String): RuntimeAssignmentDto? {
    return onControl {
        val dto = try {
            val reacquired = api.reacquireRuntimeAssignment().requireData(json)
            // An assignment that cannot be used as it is goes through the catch below as a
            // failure.
            if (runtimeAssignmentConnectAction(reacquired, Instant.now()) != RuntimeAssignmentConnectAction.USE_CURRENT) {
                throw IllegalStateException("reacquired runtime assignment is not connectable")
            }
            reacquired
        } catch (error: Throwable) {
            // Cancellation is passed on, not counted as a failure.
            if (error is CancellationException) throw error
            runtimeAssignmentReacquireFailureCount++
            val retryAfterMs = runtimeAssignmentReacquireBackoffMs(runtimeAssignmentReacquireFailureCount)
            runtimeAssignmentReacquireNotBeforeElapsedMs = SystemClock.elapsedRealtime() + retryAfterMs
            // An expired-auth error marks the failure as not retryable and is neither logged nor
            // recorded.
            runtimeAssignmentReacquireRetryable = !isAuthExpiredError(error)
            if (!isAuthExpiredError(error)) {
                Log.w("PTTControlRuntime", "Runtime assignment reacquisition failed reason=$reason: ${error.message}")
                recordDiagnostic(
                    "control.runtime_assignment_reacquire_failed",
                    severity = "warn",
                    payload = buildJsonObject {
                        put("reason", reason)
                        put("failure_count", runtimeAssignmentReacquireFailureCount)
                        put("retry_after_ms", retryAfterMs)
                        put("message", error.message.orEmpty())
                        // Errors that are not ApiException report an http_code of 0 and an empty
                        // error_code.
                        put("http_code", (error as? ApiException)?.httpCode ?: 0)
                        put("error_code", (error as? ApiException)?.errorCode.orEmpty())
                    }
                )
            }
            return@onControl null
        }
        // On success the assignment is saved and the failure count, backoff deadline and retry
        // flag are cleared.
        sessionStore.saveRuntimeAssignment(dto)
        runtimeAssignmentReacquireFailureCount = 0
        runtimeAssignmentReacquireNotBeforeElapsedMs = 0L
        runtimeAssignmentReacquireRetryable = true
        recordDiagnostic(
            "control.runtime_assignment_reacquired",
            payload = buildJsonObject {
                put("reason", reason)
                put("assignment_id", dto.assignmentId)
                put("generation", dto.generation)
                put("endpoint_count", dto.endpoints.size)
            }
        )
        dto
    }
}
