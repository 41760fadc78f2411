/*
 * Pairs an on/off state with how long it lasts, in milliseconds.
 */
package com.mellenor.realtimeptt

internal data class SosFlashStep(
    val on: Boolean,
    val durationMs: Long,
)
