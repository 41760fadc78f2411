/*
 * Serializable preferences payload; the JSON field contact_name_display_mode maps to
 * contactNameDisplayMode and defaults to "remark" when absent.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserPreferencesDto(
    @SerialName("contact_name_display_mode") val contactNameDisplayMode: String = "remark",
)
