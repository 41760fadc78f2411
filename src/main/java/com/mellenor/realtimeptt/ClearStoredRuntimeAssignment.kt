/*
 * Drops the stored runtime assignment by saving null through the session store.
 */
package com.mellenor.realtimeptt

internal suspend fun PTTControlRuntime.clearStoredRuntimeAssignment() {
    sessionStore.saveRuntimeAssignment(null)
}
