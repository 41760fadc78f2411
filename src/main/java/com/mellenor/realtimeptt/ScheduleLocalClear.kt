package com.mellenor.realtimeptt

import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun EmergencySosRuntime.scheduleLocalClear(durationMs: Long, sosId: String) {
    // Wait for the SOS duration (at least one second) plus a short grace period.
    delay(durationMs.coerceAtLeast(1_000L) + 1_500L)
    // A newer SOS started during the wait keeps its state.
    if (mutableState.value.sosId != sosId) return
    // Launched separately so the clear below never waits on captureMutex.
    mediaScope.launch { stopCaptureUnderLock() }
    deviceActions?.stop()
    updateState {
        it.copy(
            pressed = false,
            capturing = false,
            playing = false,
            sosId = "",
            targetUsername = "",
            sourceUsername = "",
            latestLocationText = "",
            startedAtMs = 0L,
            error = appContext.getString(R.string.emergency_sos_ended),
        )
    }
}
