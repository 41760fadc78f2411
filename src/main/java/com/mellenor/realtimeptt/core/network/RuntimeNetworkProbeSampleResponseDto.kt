/*
 * Holds the server's reply to one probe sample, decoded by kotlinx.serialization from snake_case
 * JSON keys.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * schemaVersion and both timestamps fall back to their defaults when absent; the other four fields
 * must be present.
 */
@Serializable
data class RuntimeNetworkProbeSampleResponseDto(
    @SerialName("schema_version")
    val schemaVersion: Int = 0,
    @SerialName("challenge_id")
    val challengeId: String,
    @SerialName("candidate_id")
    val candidateId: String,
    @SerialName("receipt_id")
    val receiptId: String,
    @SerialName("sample_index")
    val sampleIndex: Int,
    @SerialName("server_received_at")
    val serverReceivedAt: String = "",
    @SerialName("server_responded_at")
    val serverRespondedAt: String = "",
)
