package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.RuntimeAssignmentDto
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentSessionExchangeResponseDto

/**
 * Datos de sesión persistidos: credenciales, identidad del actor y asignación runtime opcional.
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
