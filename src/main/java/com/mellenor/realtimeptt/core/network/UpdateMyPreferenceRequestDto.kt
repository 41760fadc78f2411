/*
 * Serializable request body pairing one preference key with its new string value.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMyPreferenceRequestDto(
    val key: String,
    val value: String,
)
