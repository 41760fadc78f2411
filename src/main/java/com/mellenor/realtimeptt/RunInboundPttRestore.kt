/*
 * Hands restoring the given channel to restoreAfterInboundOrDirectPTT and suspends until it
 * returns.
 */
package com.mellenor.realtimeptt

internal suspend fun PTTControlRuntime.runInboundPttRestore(channelId: String) {
    restoreAfterInboundOrDirectPTT(channelId)
}
