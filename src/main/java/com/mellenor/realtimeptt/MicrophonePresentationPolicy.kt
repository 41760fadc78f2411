/*
 * Maps the runtime and publisher status strings, the hold flag, the media and hardware flags and
 * the permission state to one MicrophonePresentationState. Both statuses are trimmed and
 * lowercased, then checked in a fixed priority order where the first matching branch wins, so
 * reordering the branches changes the results.
 */
package com.mellenor.realtimeptt

/** Pure policy for microphone presentation state mapping. */
object MicrophonePresentationPolicy {
    /**
     * A status matches only by exact membership after normalization, so a status such as
     * "capturing_audio" does not count as capturing.
     */
    private val capturingStatuses = setOf("active", "capturing", "talking", "transmitting")
    private val requestingStatuses = setOf(
        "arming",
        "requesting",
        "connecting",
        "preparing",
        "starting"
    )

    /**
     * Resolves the canonical microphone presentation state for the current inputs.
     */
    fun resolve(input: MicrophonePresentationInput): MicrophonePresentationState {
        val runtime = input.runtimeStatus.trim().lowercase()
        val publisher = input.publisherStatus.trim().lowercase()
        return when {
            // Capturing is checked first, so an active capture shows as CAPTURING even when native
            // media is disabled, hardware is missing or permission is denied.
            runtime in capturingStatuses || publisher in capturingStatuses -> {
                MicrophonePresentationState.CAPTURING
            }
            !input.nativeMediaEnabled || !input.hardwareAvailable -> {
                MicrophonePresentationState.UNAVAILABLE
            }
            input.permissionState == MicrophonePermissionState.DENIED ||
                runtime.contains("denied") ||
                publisher.contains("denied") -> {
                MicrophonePresentationState.DENIED
            }
            // Failure terms match as substrings, so "failed" or "network_error" in either status
            // gives UNAVAILABLE unless an earlier branch matched.
            runtime.contains("fail") ||
                runtime.contains("error") ||
                runtime.contains("unavailable") ||
                publisher.contains("fail") ||
                publisher.contains("error") ||
                publisher.contains("unavailable") -> {
                MicrophonePresentationState.UNAVAILABLE
            }
            // holdActive alone yields REQUESTING when nothing above matched, even if permission is
            // already granted.
            input.permissionState == MicrophonePermissionState.REQUESTING ||
                runtime in requestingStatuses ||
                publisher in requestingStatuses ||
                input.holdActive -> {
                MicrophonePresentationState.REQUESTING
            }
            input.permissionState == MicrophonePermissionState.GRANTED -> {
                MicrophonePresentationState.READY
            }
            else -> MicrophonePresentationState.IDLE
        }
    }
}
