/*
 * Records a warn-level heartbeat failure diagnostic marked as auth expired, then expires the auth
 * session.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.ApiException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun PTTControlRuntime.expireHeartbeatAuth(error: Throwable, channelId: String, sessionId: String, generation: Long, reason: String) {
    recordDiagnostic(
        "control.heartbeat_failure",
        "warn",
        buildJsonObject {
            put("channel_id", channelId)
            put("session_id", sessionId)
            put("generation", generation)
            put("reason", reason)
            // Errors that are not an ApiException report http_code 0.
            put("http_code", (error as? ApiException)?.httpCode ?: 0)
            put("message", error.message ?: "")
            put("auth_expired", true)
        },
    )
    // This runs after the diagnostic, so the failure is recorded before the session is expired.
    expireAuthSession("heartbeat_auth_expired", error)
}
