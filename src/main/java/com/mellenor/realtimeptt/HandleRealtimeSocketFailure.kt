/*
 * Sorts a failure callback through checks in a fixed order: a stale socket, an edge target,
 * auth-expiry HTTP codes, then an unsupported app version from HTTP 426 or the notice text. Only a
 * failure that passes all of these is recorded, torn down and reconnected. That reconnect happens
 * whatever the auth state, unlike the close handler's.
 */
package com.mellenor.realtimeptt

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket

/**
 * Handles a failure of the current realtime WebSocket: an edge target goes to the edge failure handling, an expired auth invalidates the session, anything else is recorded in diagnostics and reconnects.
 */
internal suspend fun PTTControlRuntime.handleRealtimeSocketFailure(
    socket: WebSocket,
    socketGeneration: Long,
    target: RealtimeConnectTarget,
    response: Response?,
    error: Throwable,
    notice: String,
    displayNotice: String
) {
    if (!isCurrentRealtimeSocket(socket, socketGeneration)) return
    if (target.kind == RealtimeConnectKind.EDGE) {
        // A missing response is reported as code 0, and edge targets skip the teardown and
        // reconnect below.
        handleEdgeRealtimeFailure(target, response?.code ?: 0, "websocket_failure", error.message.orEmpty(), notice)
        return
    }
    if (response?.code in AUTH_EXPIRED_HTTP_CODES) {
        expireAuthSession("websocket_auth_expired_${response?.code}", error)
        return
    }
    // Only the notice is searched for the unsupported code, case-insensitively; the error message
    // is not.
    if (response?.code == 426 || notice.contains(APP_VERSION_UNSUPPORTED_CODE, ignoreCase = true)) {
        markAppVersionUnsupported("websocket_failure", notice)
        return
    }
    recordDiagnostic("control.websocket_failure", "warn", buildJsonObject {
        put("websocket_generation", socketGeneration)
        put("http_code", response?.code ?: 0)
        put("message", error.message.orEmpty())
        put("notice", notice)
        put("display_notice", displayNotice)
    })
    websocketReadyTimeoutJob?.cancel()
    websocketReadyTimeoutJob = null
    webSocket = null
    activeRealtimeTarget = null
    failPendingRealtimeCommands("websocket_failure")
    // Unlike the close path, this also clears mediaNotice.
    updateTerminalState {
        it.copy(
            websocketStatus = "disconnected",
            mediaNotice = ""
        )
    }
    scheduleReconnect()
}
