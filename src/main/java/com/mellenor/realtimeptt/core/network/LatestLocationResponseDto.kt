/*
 * Serializable wrapper that holds one LocationReportDto in its single field, location.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class LatestLocationResponseDto(val location: LocationReportDto)
