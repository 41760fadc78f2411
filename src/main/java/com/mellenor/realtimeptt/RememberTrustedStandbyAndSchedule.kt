/*
 * Marks a channel's remote standby as trusted, then schedules its expiry.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.rememberTrustedStandbyAndSchedule(channelId: String) {
    rememberTrustedRemoteStandby(channelId)
    schedulePublisherStandbyExpiry(channelId)
}
