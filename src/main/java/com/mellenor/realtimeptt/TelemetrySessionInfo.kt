/*
 * Pairs a session identifier with a device name.
 */
package com.mellenor.realtimeptt

data class TelemetrySessionInfo(
    val sessionId: String,
    val deviceName: String,
)
