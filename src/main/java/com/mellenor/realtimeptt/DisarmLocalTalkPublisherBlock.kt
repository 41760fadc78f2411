package com.mellenor.realtimeptt

/**
 * Does nothing when mediaRuntime is null; the disarm is limited to channelId.
 */
private suspend fun PTTControlRuntime.disarmLocalTalkPublisher(channelId: String) {
    mediaRuntime?.disarmPreparedPublisher(channelId)
}
