package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.RuntimeAssignmentDto
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentSessionExchangeResponseDto

/**
 * Stored session data: credentials, actor identity and the optional runtime assignment.
 */
data class PersistedSession(
    val token: String,
    val actorId: String,
    val actorType: String,
    val email: String,
    val loginCode: String,
    val displayName: String,
    val sessionId: String,
    val deviceName: String,
    val featureKeys: Set<String> = emptySet(),
    val expiresAt: String,
    val runtimeAssignment: RuntimeAssignmentDto? = null,
    val runtimeEdgeSession: RuntimeAssignmentSessionExchangeResponseDto? = null,
)
