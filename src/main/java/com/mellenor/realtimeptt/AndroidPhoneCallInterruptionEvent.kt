/*
 * Holds whether a phone-call interruption is active, its reason and state, and an elapsedRealtime
 * timestamp.
 */
package com.mellenor.realtimeptt

import android.os.SystemClock

data class AndroidPhoneCallInterruptionEvent(
    val active: Boolean,
    val reason: String,
    val state: String,
    val elapsedRealtimeMs: Long = SystemClock.elapsedRealtime(),
)
