package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttEventDto
import okhttp3.WebSocket

/**
 * 仅当消息来自当前 realtime WebSocket 时应用 PTT 事件。
 */
internal suspend fun PTTControlRuntime.applyRealtimeEventIfCurrent(socket: WebSocket, socketGeneration: Long, event: PttEventDto) {
    // Events from a stale socket or generation are dropped and never applied.
    if (!isCurrentRealtimeSocket(socket, socketGeneration)) return
    applyPTTEvent(event)
}
