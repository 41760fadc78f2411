/*
 * Serializable user record whose snake_case JSON keys map to camelCase properties via @SerialName.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and displayName lack defaults, so decoding fails if either key is absent.
 */
@Serializable
data class UserDto(
    val id: String,
    @SerialName("tenant_id")
    val tenantId: String = "",
    val email: String = "",
    val handle: String = "",
    @SerialName("login_code")
    val loginCode: String = "",
    @SerialName("display_name")
    val displayName: String,
    val status: String = "",
)
