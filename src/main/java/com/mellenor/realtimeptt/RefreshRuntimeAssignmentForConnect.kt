/*
 * Asks the API to refresh a runtime assignment, identified by its id and generation, before
 * connecting. On success the refreshed assignment is saved to the session store and a diagnostic
 * records the reason and endpoint count. On a failure other than expired auth, a warning is logged
 * and a failure diagnostic is recorded. Refresh failures are not thrown to the caller.
 */
package com.mellenor.realtimeptt

import android.util.Log
import com.mellenor.realtimeptt.core.network.ApiException
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentDto
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentRefreshRequestDto
import com.mellenor.realtimeptt.core.network.requireData
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PTTControlRuntime.refreshRuntimeAssignmentForConnect(
    assignment: RuntimeAssignmentDto,
    reason: String,
): RuntimeAssignmentDto {
    // runCatching turns both API and requireData failures into one Result, so the success and
    // failure branches below read from a single value.
    val refreshResult = runCatching {
        api.refreshRuntimeAssignment(
            RuntimeAssignmentRefreshRequestDto(
                assignmentId = assignment.assignmentId,
                generation = assignment.generation,
            ),
        ).requireData(json)
    }
    refreshResult.onSuccess { refreshed ->
        sessionStore.saveRuntimeAssignment(refreshed)
        recordDiagnostic(
            "control.runtime_assignment_refreshed",
            payload = buildJsonObject {
                put("reason", reason)
                put("assignment_id", refreshed.assignmentId)
                put("generation", refreshed.generation)
                put("endpoint_count", refreshed.endpoints.size)
            },
        )
    }.onFailure { error ->
        if (!isAuthExpiredError(error)) {
            Log.w("PTTControlRuntime", "Runtime assignment refresh failed reason=$reason: ${error.message}")
            recordDiagnostic(
                "control.runtime_assignment_refresh_failed",
                severity = "warn",
                payload = buildJsonObject {
                    put("reason", reason)
                    put("assignment_id", assignment.assignmentId)
                    put("generation", assignment.generation)
                    put("message", error.message.orEmpty())
                    // Errors that are not ApiException have no HTTP status, so 0 and an empty
                    // error code are recorded instead.
                    put("http_code", (error as? ApiException)?.httpCode ?: 0)
                    put("error_code", (error as? ApiException)?.errorCode.orEmpty())
                },
            )
        }
    }
    // A failed refresh keeps the assignment the caller already had.
    return refreshResult.getOrElse { assignment }
}
