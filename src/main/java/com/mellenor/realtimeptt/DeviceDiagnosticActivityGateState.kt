/*
 * Holds a business-critical flag and a quiet-since time in elapsed milliseconds.
 */
package com.mellenor.realtimeptt

internal data class DeviceDiagnosticActivityGateState(
    val businessCritical: Boolean,
    val quietSinceElapsedMs: Long,
)
