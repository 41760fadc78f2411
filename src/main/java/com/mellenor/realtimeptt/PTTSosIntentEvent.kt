package com.mellenor.realtimeptt

internal data class PTTSosIntentEvent(
    val action: String,
    val receivedAtMs: Long = System.currentTimeMillis(),
)
