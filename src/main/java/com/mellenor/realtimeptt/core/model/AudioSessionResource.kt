/*
 * Names the two audio resources an owner can hold: capture and playback.
 */
package com.mellenor.realtimeptt.core.model

enum class AudioSessionResource {
    Capture,
    Playback,
}
