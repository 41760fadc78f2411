/*
 * Clears the channel's warm publisher path and trusted remote standby, then may prepare a
 * publisher again.
 */
package com.mellenor.realtimeptt

private fun PTTControlRuntime.runPublisherStandbyExpiry(channelId: String) {
    clearWarmPublisherPath(channelId)
    clearTrustedRemoteStandby(channelId)
    // Only when nothing is active on the channel and it is still selected.
    if (
        !mutableTerminalState.value.holdActive &&
        !hasLocalTalkAttempt(channelId) &&
        mutableTerminalState.value.selectedChannelId == channelId
    ) {
        maybePreparePublisher(selectedChannelState)
    }
}
