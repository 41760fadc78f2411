/*
 * Disarms the channel's prepared publisher on the media runtime, if one exists.
 */
package com.mellenor.realtimeptt

internal suspend fun PTTControlRuntime.disarmLocalTalkPublisher(channelId: String) {
    mediaRuntime?.disarmPreparedPublisher(channelId)
}
