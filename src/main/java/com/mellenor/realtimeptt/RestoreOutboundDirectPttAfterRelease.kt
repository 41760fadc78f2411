package com.mellenor.realtimeptt

private suspend fun PTTControlRuntime.restoreOutboundDirectPttAfterRelease(channelId: String): Any? {
    // The talk attempt is cleared unconditionally, before either restore path runs.
    clearLocalTalkAttempt()
    return if (!nativeMediaEnabled) {
        restoreOutboundDirectPttIfNeeded(channelId)
    } else {
        restoreOutboundDirectPttAndResumeIdle(channelId)
    }
}
