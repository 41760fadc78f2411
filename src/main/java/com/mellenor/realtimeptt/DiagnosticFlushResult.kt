package com.mellenor.realtimeptt

/**
 * Private, so it is visible only within this file.
 */
private enum class DiagnosticFlushResult {
    ACCEPTED,
    NO_DATA,
    FAILED,
    DEFERRED
}
