/*
 * Serializable wrapper that holds a UserPreferencesDto in its single field, preferences.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class GetMyPreferencesResponseDto(
    val preferences: UserPreferencesDto,
)
