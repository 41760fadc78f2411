/*
 * Pairs an assignment id with a numeric generation, written under snake_case JSON keys for a
 * refresh request.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RuntimeAssignmentRefreshRequestDto(
    @SerialName("assignment_id") val assignmentId: String,
    @SerialName("generation") val generation: Long
)
