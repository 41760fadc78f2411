/*
 * Trades a runtime assignment endpoint's ticket for an edge session by posting the ticket and
 * client instance id to the endpoint's session exchange URL. On success the session is stored
 * through sessionStore and a diagnostic records the assignment, generation, node, region and new
 * edge session id. On failure a warning is logged, a failure diagnostic is recorded and
 * suppressEdgeForAssignment is called for the assignment. The caller gets the exchange response,
 * or null.
 */
package com.mellenor.realtimeptt

import android.util.Log
import com.mellenor.realtimeptt.core.network.ApiException
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentDto
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentEndpointDto
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentSessionExchangeRequestDto
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentSessionExchangeResponseDto
import com.mellenor.realtimeptt.core.network.requireData
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PTTControlRuntime.exchangeRuntimeAssignmentTicket(
    endpoint: RuntimeAssignmentEndpointDto,
    clientInstanceId: String,
    reason: String,
    assignment: RuntimeAssignmentDto,
): RuntimeAssignmentSessionExchangeResponseDto? {
    // Any failure, including an error response rejected by requireData, returns null instead of
    // throwing; cancellation is passed on.
    return runCatching {
        // Only the request and requireData run inside runCatching; saving the session and
        // recording the success diagnostic happen in onSuccess, outside it, so an exception there
        // reaches the caller.
        runtimeAssignmentExchangeApi.exchangeRuntimeAssignmentSession(
            endpoint.sessionExchangeUrl,
            RuntimeAssignmentSessionExchangeRequestDto(
                ticket = endpoint.ticket,
                clientInstanceId = clientInstanceId,
            ),
        ).requireData(json)
    }.onSuccess { exchanged ->
        sessionStore.saveRuntimeEdgeSession(exchanged)
        recordDiagnostic(
            eventType = "control.runtime_assignment_exchanged",
            payload = buildJsonObject {
                put("reason", reason)
                put("assignment_id", assignment.assignmentId)
                put("generation", assignment.generation)
                put("node_id", endpoint.nodeId)
                put("region", endpoint.region)
                put("edge_session_id", exchanged.edgeSession.id)
                put("client_instance_id", clientInstanceId)
            },
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        Log.w(
            "PTTControlRuntime",
            "Runtime assignment exchange failed reason=$reason nodeId=${endpoint.nodeId}: ${error.message}",
        )
        recordDiagnostic(
            eventType = "control.runtime_assignment_exchange_failed",
            severity = "warn",
            payload = buildJsonObject {
                put("reason", reason)
                put("assignment_id", assignment.assignmentId)
                put("generation", assignment.generation)
                put("node_id", endpoint.nodeId)
                put("region", endpoint.region)
                put("message", error.message.orEmpty())
                // An error that is not an ApiException, such as an IOException, is recorded with
                // http_code 0 and an empty error_code.
                put("http_code", (error as? ApiException)?.httpCode ?: 0)
                put("error_code", (error as? ApiException)?.errorCode.orEmpty())
            },
        )
        // Runs only after the failure diagnostic is recorded, with "exchange_failed" as the tag.
        suppressEdgeForAssignment(assignment, "exchange_failed")
    }.getOrNull()
}
