/*
 * Persists a resolved runtime assignment by handing it straight to the session store.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.RuntimeAssignmentDto

internal suspend fun PTTControlRuntime.saveResolvedRuntimeAssignment(resolved: RuntimeAssignmentDto) {
    sessionStore.saveRuntimeAssignment(resolved)
}
