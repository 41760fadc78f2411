/*
 * Outcomes a diagnostic flush attempt reports back to its caller.
 */
package com.mellenor.realtimeptt

internal enum class DiagnosticFlushResult {
    ACCEPTED,
    NO_DATA,
    FAILED,
    DEFERRED
}
