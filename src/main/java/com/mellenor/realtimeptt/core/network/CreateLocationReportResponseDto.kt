/*
 * A kotlinx serializable wrapper that nests one LocationReportDto under the key "report".
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateLocationReportResponseDto(
    val report: LocationReportDto,
)
