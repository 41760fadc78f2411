/*
 * Request body carrying a display name, encoded under the JSON key display_name.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateMyDisplayNameRequestDto(
    @SerialName("display_name") val displayName: String
)
