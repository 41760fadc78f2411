/*
 * Describes one active session through string fields defaulting to empty, plus a flag marking the
 * current device.
 */
package com.mellenor.realtimeptt.feature.ptt

data class PTTActiveSessionSummary(
    val sessionId: String = "",
    val userId: String = "",
    val handle: String = "",
    val loginCode: String = "",
    val displayName: String = "",
    val state: String = "",
    val lastHeartbeatAt: String = "",
    val isCurrentDevice: Boolean = false,
)
