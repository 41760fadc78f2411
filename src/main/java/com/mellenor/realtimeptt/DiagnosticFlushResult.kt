package com.mellenor.realtimeptt

/**
 * The outcome of one diagnostics upload.
 */
internal enum class DiagnosticFlushResult {
    ACCEPTED,
    NO_DATA,
    FAILED,
    DEFERRED
}
