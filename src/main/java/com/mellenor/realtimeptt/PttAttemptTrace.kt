/*
 * Identifies one push-to-talk attempt, its channel and its elapsed-realtime start time.
 */
package com.mellenor.realtimeptt

data class PttAttemptTrace(
    val attemptId: String,
    val channelId: String,
    val startedElapsedRealtimeMs: Long,
    val burstId: String = "",
)
