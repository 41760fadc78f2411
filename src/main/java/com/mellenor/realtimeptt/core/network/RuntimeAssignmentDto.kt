/*
 * Holds a runtime assignment decoded from JSON with snake_case keys, keeping its timestamps as
 * unparsed strings alongside its endpoints and an optional network probe challenge.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent from the JSON, schema_version decodes as 0, endpoints as an empty list and
 * network_probe as null; every other field has no default, so decoding fails without it.
 */
@Serializable
data class RuntimeAssignmentDto(
    @SerialName("schema_version")
    val schemaVersion: Int = 0,
    @SerialName("assignment_id")
    val assignmentId: String,
    val generation: Long,
    @SerialName("issued_at")
    val issuedAt: String,
    @SerialName("refresh_after")
    val refreshAfter: String,
    @SerialName("connect_until")
    val connectUntil: String,
    @SerialName("continue_until")
    val continueUntil: String,
    val endpoints: List<RuntimeAssignmentEndpointDto> = emptyList(),
    @SerialName("network_probe")
    val networkProbe: RuntimeNetworkProbeChallengeDto? = null,
)
