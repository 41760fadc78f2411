package com.mellenor.realtimeptt

/**
 * What a pending floor activation does next.
 */
internal enum class PendingFloorActivationAction {
    WAIT,
    STARTED,
    STOP,
}
