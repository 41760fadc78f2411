/*
 * Models the login reply decoded by kotlinx.serialization: a token, session and principal, plus an
 * optional runtime assignment.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The runtime assignment is read from the "runtime_assignment" key and defaults to null when that
 * key is missing.
 */
@Serializable
data class LoginResponseDto(
    val token: String,
    val session: SessionDto,
    val principal: PrincipalDto,
    @SerialName("runtime_assignment")
    val runtimeAssignment: RuntimeAssignmentDto? = null
)
