/*
 * Snapshots, in order: whether a hold is active, whether the channel has a local talk attempt, and
 * whether it is selected.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.snapshotPublisherStandbyState(channelId: String): Triple<Boolean, Boolean, Boolean> {
    return Triple(
        mutableTerminalState.value.holdActive,
        hasLocalTalkAttempt(channelId),
        mutableTerminalState.value.selectedChannelId == channelId,
    )
}
