package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.ManagementEventDto
import okhttp3.WebSocket

/**
 * 仅当消息来自当前 realtime WebSocket 时处理管理事件。
 */
internal suspend fun PTTControlRuntime.handleRealtimeManagementMessage(socket: WebSocket, socketGeneration: Long, event: ManagementEventDto) {
    // Management events from a stale socket or generation are discarded before any handling.
    if (!isCurrentRealtimeSocket(socket, socketGeneration)) return
    handleManagementEvent(event)
}
