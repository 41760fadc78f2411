package com.mellenor.realtimeptt

/**
 * Same channel-scoped disarm as the non-retry path; skipped when mediaRuntime is null.
 */
internal suspend fun PTTControlRuntime.disarmLocalTalkPublisherRetry(channelId: String) {
    mediaRuntime?.disarmPreparedPublisher(channelId)
}
