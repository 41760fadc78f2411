/*
 * Tracks the microphone permission request, from not yet asked through granted or denied.
 */
package com.mellenor.realtimeptt

enum class MicrophonePermissionState {
    NOT_REQUESTED,
    REQUESTING,
    GRANTED,
    DENIED,
}
