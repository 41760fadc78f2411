/*
 * Two outcomes: keep the active socket or recover a missing one.
 */
package com.mellenor.realtimeptt

internal enum class RuntimeAssignmentRecoveryAction {
    KEEP_ACTIVE_SOCKET,
    RECOVER_MISSING_SOCKET,
}
