/*
 * Serializable session record that pairs an id with an expiry string stored under the serial name
 * expires_at.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionDto(
    val id: String,
    @SerialName("expires_at")
    val expiresAt: String
)
