/*
 * Stages of a local push-to-talk attempt, listed from waiting for control through releasing.
 */
package com.mellenor.realtimeptt

internal enum class LocalTalkPhase {
    WAITING_CONTROL,
    REQUESTING_FLOOR,
    HOT_PENDING_CONFIRM,
    FLOOR_GRANTED,
    ACTIVATING,
    READY,
    RELEASING,
}
