/*
 * Forwards current-socket events to applyEmergencyEvent with the session id.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.EmergencyEventDto
import okhttp3.WebSocket

internal fun EmergencySosRuntime.onSocketEvent(socket: WebSocket, socketGeneration: Long, event: EmergencyEventDto) {
    if (!isCurrentSocket(socket, socketGeneration)) return
    // Without a session the id is empty.
    applyEmergencyEvent(event, authSession?.sessionId.orEmpty())
}
