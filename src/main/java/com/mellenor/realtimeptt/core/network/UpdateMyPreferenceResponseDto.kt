/*
 * Response body with a single preference and a full preference set, both null when absent.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMyPreferenceResponseDto(
    val preference: UserPreferenceDto? = null,
    val preferences: UserPreferencesDto? = null,
)
