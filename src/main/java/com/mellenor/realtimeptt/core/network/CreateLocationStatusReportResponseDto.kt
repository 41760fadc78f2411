/*
 * A kotlinx serializable wrapper that nests one LocationStatusReportDto under the key "status".
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateLocationStatusReportResponseDto(
    val status: LocationStatusReportDto,
)
