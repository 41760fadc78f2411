/*
 * A kotlinx serializable wrapper that nests one LocationStatusReportRequestDto under the key
 * "status".
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateLocationStatusReportRequestDto(
    val status: LocationStatusReportRequestDto,
)
