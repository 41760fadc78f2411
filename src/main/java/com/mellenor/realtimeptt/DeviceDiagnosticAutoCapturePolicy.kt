/*
 * Decides when repeated failure reasons should start a time-limited diagnostic capture. observe
 * first runs the stored state through sanitize, ignores reasons outside the eligible set, and
 * refuses while a lease or cooldown runs. Otherwise it counts the reason within a 60 s window and,
 * on the third hit, starts a 10 minute lease with a 6 hour cooldown. Callers must store the
 * returned state and pass it back on the next call.
 */
package com.mellenor.realtimeptt

import java.util.Locale

internal object DeviceDiagnosticAutoCapturePolicy {
    const val REQUIRED_OBSERVATIONS = 3
    const val OBSERVATION_WINDOW_MS = 60L * 1_000L
    const val CAPTURE_LEASE_MS = 10L * 60L * 1_000L
    const val REASON_COOLDOWN_MS = 6L * 60L * 60L * 1_000L
    /**
     * A stored state with any other schemaVersion is discarded by sanitize and replaced with a
     * default-constructed state.
     */
    const val SCHEMA_VERSION = 2

    /**
     * Compared against the normalized reason, so entries must be lowercase, trimmed and at most 96
     * characters, or they can never match.
     */
    private val eligibleReasons = setOf(
        "control.websocket_failure",
        "control.websocket_ready_timeout",
        "control.heartbeat_not_joined",
        "control.heartbeat_failure",
        "control.auto_rejoin_failed",
        "runtime_recovery_requested",
        "service_destroyed_unexpected",
        "voice_call_media_start_failed",
    )

    fun observe(
        current: DeviceDiagnosticAutoCaptureState,
        reason: String,
        nowEpochMs: Long,
    ): DeviceDiagnosticAutoCaptureDecision {
        val normalizedReason = reason.trim().lowercase(Locale.ROOT).take(96)
        val state = sanitize(current, nowEpochMs)
        if (normalizedReason !in eligibleReasons) {
            return DeviceDiagnosticAutoCaptureDecision(state = state, startedLease = false)
        }
        if (state.leaseUntilEpochMs > nowEpochMs) {
            return DeviceDiagnosticAutoCaptureDecision(state = state, startedLease = false)
        }
        // Cooldown blocks every reason, not only cooldownReason.
        if (state.cooldownUntilEpochMs > nowEpochMs) {
            return DeviceDiagnosticAutoCaptureDecision(state = state, startedLease = false)
        }
        // The window counts from its first hit and does not slide: hits of one reason at 0 s, 30 s
        // and 59 s reach 3 and start a lease, while a second hit at 61 s, or a different reason,
        // restarts the count at 1.
        val inWindow = state.observationReason == normalizedReason &&
            state.observationWindowStartedEpochMs > 0L &&
            nowEpochMs >= state.observationWindowStartedEpochMs &&
            nowEpochMs - state.observationWindowStartedEpochMs <= OBSERVATION_WINDOW_MS
        val windowStartedEpochMs = if (inWindow) state.observationWindowStartedEpochMs else nowEpochMs
        val nextObservationCount = if (inWindow) {
            (state.observationCount + 1).coerceAtMost(REQUIRED_OBSERVATIONS)
        } else {
            1
        }
        if (nextObservationCount < REQUIRED_OBSERVATIONS) {
            val observingState = state.copy(
                observationReason = normalizedReason,
                observationWindowStartedEpochMs = windowStartedEpochMs,
                observationCount = nextObservationCount,
            )
            return DeviceDiagnosticAutoCaptureDecision(state = observingState, startedLease = false)
        }
        // With now at 1_000_000, the lease ends at 1_600_000 and the cooldown at 22_600_000, so
        // new leases stay blocked long after this one ends.
        val captureState = state.copy(
            leaseUntilEpochMs = nowEpochMs + CAPTURE_LEASE_MS,
            leaseReason = normalizedReason,
            observationReason = "",
            observationWindowStartedEpochMs = 0L,
            observationCount = 0,
            cooldownReason = normalizedReason,
            cooldownUntilEpochMs = nowEpochMs + REASON_COOLDOWN_MS,
        )
        return DeviceDiagnosticAutoCaptureDecision(state = captureState, startedLease = true)
    }

    fun sanitize(
        current: DeviceDiagnosticAutoCaptureState,
        nowEpochMs: Long,
    ): DeviceDiagnosticAutoCaptureState {
        if (current.schemaVersion != SCHEMA_VERSION) {
            return DeviceDiagnosticAutoCaptureState()
        }
        // An end time more than one full lease ahead of now is dropped, just like an expired one;
        // cooldownActive applies the same limit with the cooldown length.
        val leaseActive = current.leaseUntilEpochMs > nowEpochMs &&
            current.leaseUntilEpochMs - nowEpochMs <= CAPTURE_LEASE_MS
        val cooldownActive = current.cooldownUntilEpochMs > nowEpochMs &&
            current.cooldownUntilEpochMs - nowEpochMs <= REASON_COOLDOWN_MS
        val observationActive = current.observationWindowStartedEpochMs > 0L &&
            nowEpochMs >= current.observationWindowStartedEpochMs &&
            nowEpochMs - current.observationWindowStartedEpochMs <= OBSERVATION_WINDOW_MS
        return current.copy(
            leaseUntilEpochMs = if (leaseActive) current.leaseUntilEpochMs else 0L,
            leaseReason = if (leaseActive) current.leaseReason else "",
            observationReason = if (observationActive) current.observationReason else "",
            observationWindowStartedEpochMs = if (observationActive) current.observationWindowStartedEpochMs else 0L,
            observationCount = if (observationActive) current.observationCount.coerceIn(0, REQUIRED_OBSERVATIONS - 1) else 0,
            cooldownReason = if (cooldownActive) current.cooldownReason else "",
            cooldownUntilEpochMs = if (cooldownActive) current.cooldownUntilEpochMs else 0L,
        )
    }
}
