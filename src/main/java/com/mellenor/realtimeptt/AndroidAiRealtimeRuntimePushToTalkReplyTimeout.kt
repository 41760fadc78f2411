/*
 * Waits 12 seconds after a push-to-talk finish, and if that session is still active, sends finish
 * again and stops it.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.AndroidAiRealtimeRuntime.ActiveAiRealtimeSession
import kotlinx.coroutines.delay

internal suspend fun AndroidAiRealtimeRuntime.pushToTalkReplyTimeout(session: ActiveAiRealtimeSession) {
    delay(12_000)
    if (synchronized(lock) { activeSession } === session) {
        sendControl(session, "finish")
        stop("push_to_talk_reply_timeout")
    }
}
