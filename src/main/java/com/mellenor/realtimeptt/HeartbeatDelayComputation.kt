package com.mellenor.realtimeptt

import kotlin.jvm.internal.Ref

/**
 * Only reads the flag's current value and never changes the ref.
 */
internal fun PTTControlRuntime.heartbeatDelayComputation(channelId: String, sessionId: String, generation: Long, firstHeartbeat: Ref.BooleanRef, requirePromptSuccess: Boolean): Long =
    resolveHeartbeatDelayMs(channelId, sessionId, generation, firstHeartbeat.element, requirePromptSuccess)
