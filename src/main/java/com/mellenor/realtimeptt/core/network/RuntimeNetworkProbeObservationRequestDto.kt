/*
 * Serializable request that batches probe observations under one assignment id and generation
 * number.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is absent.
 */
@Serializable
data class RuntimeNetworkProbeObservationRequestDto(
    @SerialName("assignment_id") val assignmentId: String,
    val generation: Long,
    val observations: List<RuntimeNetworkProbeObservationDto>,
)
