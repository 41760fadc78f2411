/*
 * Marks the current socket connecting on open; it becomes open only at ready.
 */
package com.mellenor.realtimeptt

import okhttp3.WebSocket

internal fun EmergencySosRuntime.onSocketOpen(socket: WebSocket, socketGeneration: Long) {
    if (!isCurrentSocket(socket, socketGeneration)) return
    updateState { it.copy(websocketStatus = "connecting") }
}
