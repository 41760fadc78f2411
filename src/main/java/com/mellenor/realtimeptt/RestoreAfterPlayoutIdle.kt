/*
 * Maps a playout idle event to the shared inbound-or-direct restore for its channel.
 */
package com.mellenor.realtimeptt

internal suspend fun PTTControlRuntime.restoreAfterPlayoutIdle(event: NativeMediaWorkerEvent.PlayoutIdle) {
    restoreAfterInboundOrDirectPTT(event.channelId)
}
