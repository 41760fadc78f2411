package com.mellenor.realtimeptt

import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun EmergencySosRuntime.scheduleLocalClear(sosId: String, durationMs: Long) {
    // Wait for the SOS duration (at least one second) plus a short grace period.
    delay(durationMs.coerceAtLeast(1_000L) + 1_500L)
    // A newer SOS started during the wait keeps its state.
    if (mutableState.value.sosId != sosId) return
    // Launched separately so the clear below never waits on captureMutex.
    mediaScope.launch { stopCaptureUnderLock() }
    deviceActions?.stop()
    updateState {
        it.copy(
            active = false,
            outbound = false,
            inbound = false,
            sosId = "",
            channelId = "",
            actorLabel = "",
            expiresAt = "",
            durationMs = 0L,
            notice = appContext.getString(R.string.emergency_sos_ended),
        )
    }
}
