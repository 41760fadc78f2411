/*
 * After delayMs, this reconnects only if there is no socket, the session is authenticated, the
 * network is up and no app update is required.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.delay

internal suspend fun PTTControlRuntime.reconnectTask(delayMs: Long) {
    delay(delayMs)
    if (webSocket == null &&
        authSession?.authenticated == true &&
        networkAvailable &&
        mutableTerminalState.value.websocketStatus != WEBSOCKET_STATUS_APP_UPDATE_REQUIRED
    ) {
        connectRealtime("scheduled_reconnect")
    }
}
