/*
 * Gates diagnostic network use behind a quiet period after business-critical activity. Callers
 * pass each observation and the elapsed clock to updateActivity and keep the returned state. They
 * then ask canUseNetwork whether five seconds of quiet have passed.
 */
package com.mellenor.realtimeptt

internal object DeviceDiagnosticSchedulingPolicy {
    const val QUIET_WINDOW_MS = 5_000L

    // Restarts the quiet period when critical activity ends or the stored timestamp is unusable.
    fun updateActivity(
        current: DeviceDiagnosticActivityGateState,
        businessCritical: Boolean,
        nowElapsedMs: Long,
    ): DeviceDiagnosticActivityGateState =
        when {
            businessCritical -> DeviceDiagnosticActivityGateState(
                businessCritical = true,
                quietSinceElapsedMs = 0L,
            )
            current.businessCritical ||
                current.quietSinceElapsedMs <= 0L ||
                nowElapsedMs < current.quietSinceElapsedMs -> DeviceDiagnosticActivityGateState(
                businessCritical = false,
                quietSinceElapsedMs = nowElapsedMs,
            )
            else -> current
        }

    /**
     * Example: quiet since 10000 gives false at 14999 and true at 15000; a zero stamp or a clock
     * earlier than the stamp keeps it false.
     */
    fun canUseNetwork(
        state: DeviceDiagnosticActivityGateState,
        nowElapsedMs: Long,
    ): Boolean =
        !state.businessCritical &&
            state.quietSinceElapsedMs > 0L &&
            nowElapsedMs >= state.quietSinceElapsedMs &&
            nowElapsedMs - state.quietSinceElapsedMs >= QUIET_WINDOW_MS
}
