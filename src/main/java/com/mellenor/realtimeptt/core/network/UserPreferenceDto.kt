/*
 * Serializable key/value preference entry; the JSON field updated_at maps to updatedAt and
 * defaults to an empty string when absent.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserPreferenceDto(
    val key: String,
    val value: String,
    @SerialName("updated_at") val updatedAt: String = "",
)
