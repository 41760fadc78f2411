/*
 * Immutable snapshot of one Android network change, tagged with a generation number and an
 * elapsed-realtime timestamp.
 */
package com.mellenor.realtimeptt

data class AndroidNetworkGenerationEvent(
    val generation: Long,
    val available: Boolean,
    val reason: String,
    val networkKey: String,
    val transports: String,
    val hasInternet: Boolean,
    val validated: Boolean,
    val captivePortal: Boolean,
    val elapsedRealtimeMs: Long
)
