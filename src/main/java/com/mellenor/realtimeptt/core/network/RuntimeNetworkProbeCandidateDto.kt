/*
 * Describes one network probe candidate carried as JSON through kotlinx.serialization.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing; ticket is the only key that
 * matches its property name.
 */
@Serializable
data class RuntimeNetworkProbeCandidateDto(
    @SerialName("candidate_id") val candidateId: String,
    @SerialName("node_id") val nodeId: String,
    @SerialName("probe_url") val probeUrl: String,
    val ticket: String,
)
