/*
 * Drops both the warm publisher path and the trusted remote standby for a channel.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.clearPublisherStandby(channelId: String) {
    clearWarmPublisherPath(channelId)
    clearTrustedRemoteStandby(channelId)
}
