package com.mellenor.realtimeptt

/**
 * Defaults leave the keepalive disabled, with a 200 ms interval and zero amplitude.
 */
data class IdlePlayoutKeepaliveProfile(
    val enabled: Boolean = false,
    val intervalMs: Long = 200L,
    val logEveryFrames: Long = 300L,
    val comfortNoiseAmplitude: Short = 0,
)
