package com.mellenor.realtimeptt

/**
 * Pure delegation: the channel, session and generation pass unchanged to
 * shouldMaintainIdlePublisher.
 */
internal fun PTTControlRuntime.maybePreparePublisherShouldRun(
    channelId: String,
    sessionId: String?,
    generation: Long
): Boolean = shouldMaintainIdlePublisher(channelId = channelId, sessionId = sessionId, generation = generation)
