package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.WsEnvelopeDto
import okhttp3.WebSocket

/**
 * 处理 ready 消息：仅对当前 socket 发出 Ready 事件并进入 ready 状态。
 */
internal fun PTTControlRuntime.handleRealtimeReadyMessage(socket: WebSocket, socketGeneration: Long, envelope: WsEnvelopeDto) {
    if (!isCurrentRealtimeSocket(socket, socketGeneration)) return
    // tryEmit never suspends, so the Ready event can be dropped if the flow cannot take it.
    mutableAppRealtimeEvents.tryEmit(AppRealtimeEvent.Ready(envelope.currentSequence))
    handleRealtimeReady(socketGeneration)
}
