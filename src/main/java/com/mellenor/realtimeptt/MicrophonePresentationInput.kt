package com.mellenor.realtimeptt

/**
 * Represents the raw inputs used to resolve microphone presentation.
 *
 * @param runtimeStatus The current native runtime status.
 * @param publisherStatus The current publisher runtime status.
 * @param holdActive Whether the local Talk control is actively held.
 * @param nativeMediaEnabled Whether native media orchestration is enabled.
 * @param hardwareAvailable Whether microphone hardware is available.
 * @param permissionState The current microphone permission state.
 */
data class MicrophonePresentationInput(
    val runtimeStatus: String,
    val publisherStatus: String,
    val holdActive: Boolean,
    val nativeMediaEnabled: Boolean,
    val hardwareAvailable: Boolean,
    val permissionState: MicrophonePermissionState
)
