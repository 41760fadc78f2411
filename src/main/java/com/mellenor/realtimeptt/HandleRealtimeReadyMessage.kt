package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.WsEnvelopeDto
import okhttp3.WebSocket

/**
 * Handles the ready message: only for the current socket, emits the Ready event and enters the ready state.
 */
internal fun PTTControlRuntime.handleRealtimeReadyMessage(socket: WebSocket, socketGeneration: Long, envelope: WsEnvelopeDto) {
    if (!isCurrentRealtimeSocket(socket, socketGeneration)) return
    // tryEmit never suspends, so the Ready event can be dropped if the flow cannot take it.
    mutableAppRealtimeEvents.tryEmit(AppRealtimeEvent.Ready(envelope.currentSequence))
    handleRealtimeReady(socketGeneration)
}
