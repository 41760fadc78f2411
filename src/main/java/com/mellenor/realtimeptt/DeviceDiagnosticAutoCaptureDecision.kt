/*
 * Result of DeviceDiagnosticAutoCapturePolicy.observe: the state to keep and whether a lease
 * started.
 */
package com.mellenor.realtimeptt

internal data class DeviceDiagnosticAutoCaptureDecision(
    val state: DeviceDiagnosticAutoCaptureState,
    val startedLease: Boolean,
)
