/*
 * Completes the ready signal for awaiting callers and marks the state open once the current socket
 * reports ready.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.CompletableDeferred
import okhttp3.WebSocket

internal fun EmergencySosRuntime.onSocketReady(socket: WebSocket, socketGeneration: Long, ready: CompletableDeferred<Unit>) {
    if (!isCurrentSocket(socket, socketGeneration)) return
    ready.complete(Unit)
    updateState { it.copy(websocketStatus = "open") }
}
