/*
 * Request body for a location message: a required fix, with label and address defaulting to empty.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateLocationMessageRequestDto(
    val location: LocationFixRequestDto,
    val label: String = "",
    val address: String = "",
)
