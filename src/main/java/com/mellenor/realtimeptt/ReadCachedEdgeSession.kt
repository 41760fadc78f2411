/*
 * Returns the runtime edge session held in the session store, if there is one.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.RuntimeAssignmentSessionExchangeResponseDto

internal suspend fun PTTControlRuntime.readCachedEdgeSession(): RuntimeAssignmentSessionExchangeResponseDto? {
    return sessionStore.readRuntimeEdgeSession()
}
