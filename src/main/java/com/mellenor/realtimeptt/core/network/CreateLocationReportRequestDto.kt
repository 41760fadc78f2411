/*
 * Request body for a location report, wrapping one required fix and no optional fields.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateLocationReportRequestDto(
    val location: LocationFixRequestDto,
)
