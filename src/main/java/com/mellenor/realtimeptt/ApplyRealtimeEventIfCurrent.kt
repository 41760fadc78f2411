package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttEventDto
import okhttp3.WebSocket

/**
 * Applies a PTT event only when the message comes from the current realtime WebSocket.
 */
internal suspend fun PTTControlRuntime.applyRealtimeEventIfCurrent(socket: WebSocket, socketGeneration: Long, event: PttEventDto) {
    // Events from a stale socket or generation are dropped and never applied.
    if (!isCurrentRealtimeSocket(socket, socketGeneration)) return
    applyPTTEvent(event)
}
