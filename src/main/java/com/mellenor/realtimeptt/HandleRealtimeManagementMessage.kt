package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.ManagementEventDto
import okhttp3.WebSocket

/**
 * Handles a management event only when the message comes from the current realtime WebSocket.
 */
internal suspend fun PTTControlRuntime.handleRealtimeManagementMessage(socket: WebSocket, socketGeneration: Long, event: ManagementEventDto) {
    // Management events from a stale socket or generation are discarded before any handling.
    if (!isCurrentRealtimeSocket(socket, socketGeneration)) return
    handleManagementEvent(event)
}
