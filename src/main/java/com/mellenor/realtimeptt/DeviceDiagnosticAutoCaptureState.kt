/*
 * Immutable auto-capture bookkeeping: a lease deadline, an observation window start and count, and
 * a cooldown deadline, each with a reason, stamped with the policy schema version.
 */
package com.mellenor.realtimeptt

data class DeviceDiagnosticAutoCaptureState(
    val schemaVersion: Int = DeviceDiagnosticAutoCapturePolicy.SCHEMA_VERSION,
    val leaseUntilEpochMs: Long = 0L,
    val leaseReason: String = "",
    val observationReason: String = "",
    val observationWindowStartedEpochMs: Long = 0L,
    val observationCount: Int = 0,
    val cooldownReason: String = "",
    val cooldownUntilEpochMs: Long = 0L,
)
