package com.mellenor.realtimeptt

internal suspend fun PTTControlRuntime.restoreAfterPlayoutIdle(event: NativeMediaWorkerEvent) {
    // Callers must pass a PlayoutIdle event; any other event type throws here.
    val channelId = (event as NativeMediaWorkerEvent.PlayoutIdle).channelId
    restoreAfterInboundOrDirectPTT(channelId)
}
