/*
 * Decides whether publisher activation should run, passing the currently selected channel state
 * into shouldActivatePublisher.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.shouldRunPublisherActivation(
    channelId: String,
    sessionId: String,
    pendingFloorAllowed: Boolean,
): Boolean {
    return shouldActivatePublisher(channelId, sessionId, selectedChannelState, pendingFloorAllowed)
}
