/*
 * Waits reconnectDelayMs, then retries the auto-rejoin of the channel under a retry_after_ reason
 * tag.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.delay

internal suspend fun PTTControlRuntime.autoRejoinAfterDelay(
    channelId: String,
    reason: String,
    force: Boolean,
) {
    delay(reconnectDelayMs)
    autoRejoinSelectedChannel(channelId, "retry_after_$reason", force = force)
}
