/*
 * Response holding a user and a principal; decoding fails if either is missing.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMyDisplayNameResponseDto(
    val user: UserDto,
    val principal: PrincipalDto
)
