/*
 * Ignores close callbacks from stale sockets, diverts a version-unsupported reason, and otherwise
 * tears down the ready timer, socket, pending commands and target before reporting disconnected.
 */
package com.mellenor.realtimeptt

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.WebSocket

/**
 * Handles the close of the current realtime WebSocket: clears the connection state and, while signed in, schedules a reconnect.
 */
internal fun PTTControlRuntime.handleRealtimeSocketClosed(socket: WebSocket, socketGeneration: Long, reason: String, code: Int) {
    if (!isCurrentRealtimeSocket(socket, socketGeneration)) return
    // The code is matched case-insensitively anywhere in the reason text, and this path returns
    // before any teardown below runs.
    if (reason.contains(APP_VERSION_UNSUPPORTED_CODE, ignoreCase = true)) {
        markAppVersionUnsupported("websocket_closed", reason)
        return
    }
    websocketReadyTimeoutJob?.cancel()
    websocketReadyTimeoutJob = null
    webSocket = null
    recordDiagnostic("control.websocket_closed", "warn", buildJsonObject {
        put("websocket_generation", socketGeneration)
        put("code", code)
        put("reason", reason)
    })
    failPendingRealtimeCommands("websocket_closed")
    activeRealtimeTarget = null
    updateTerminalState {
        it.copy(websocketStatus = "disconnected")
    }
    // Reconnect needs an authenticated session, so a null session or a false flag leaves the
    // socket disconnected.
    if (authSession?.authenticated == true) scheduleReconnect()
}
