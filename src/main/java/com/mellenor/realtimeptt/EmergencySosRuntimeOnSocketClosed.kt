/*
 * Clears the current socket on close, marks it disconnected, and reconnects only while the session
 * is still authenticated.
 */
package com.mellenor.realtimeptt

import okhttp3.WebSocket

internal fun EmergencySosRuntime.onSocketClosed(socket: WebSocket, socketGeneration: Long) {
    if (!isCurrentSocket(socket, socketGeneration)) return
    webSocket = null
    updateState { it.copy(websocketStatus = "disconnected") }
    if (authSession?.authenticated == true) scheduleReconnect()
}
