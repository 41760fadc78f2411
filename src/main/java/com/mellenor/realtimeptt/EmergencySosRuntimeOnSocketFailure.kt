/*
 * Handles a failure of the current socket: auth-rejecting HTTP codes expire the session, while
 * other failures clear the socket, fail the ready signal and schedule a reconnect.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.CompletableDeferred
import okhttp3.Response
import okhttp3.WebSocket

internal suspend fun EmergencySosRuntime.onSocketFailure(
    socket: WebSocket,
    socketGeneration: Long,
    response: Response?,
    throwable: Throwable,
    ready: CompletableDeferred<Unit>,
) {
    if (!isCurrentSocket(socket, socketGeneration)) return
    // An auth-rejecting HTTP status ends the session instead of reconnecting.
    if (response?.code in EMERGENCY_AUTH_EXPIRED_HTTP_CODES) {
        expireAuthSession(
            reason = "emergency_websocket_auth_expired_${response?.code}",
            error = throwable,
        )
        return
    }
    webSocket = null
    // Any coroutine awaiting ready resumes with this throwable.
    ready.completeExceptionally(throwable)
    // Clears any notice along with marking the socket disconnected.
    updateState {
        it.copy(
        websocketStatus = "disconnected",
        notice = "",
        )
    }
    scheduleReconnect()
}
