package com.mellenor.realtimeptt

/** Visual tone associated with a microphone presentation state. */
enum class MicrophonePresentationTone {
    /**
     * Ordinals follow declaration order, so reordering changes ordinal-based comparisons.
     */
    NEUTRAL,
    WARNING,
    SUCCESS,
    ERROR,
    ACTIVE
}
