/*
 * Exchange response holding a required edge session token and session details, while
 * schema_version falls back to 0 when absent.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RuntimeAssignmentSessionExchangeResponseDto(
    @SerialName("schema_version")
    val schemaVersion: Int = 0,
    @SerialName("edge_session_token")
    val edgeSessionToken: String,
    @SerialName("edge_session")
    val edgeSession: RuntimeEdgeSessionDto,
)
