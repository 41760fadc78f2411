/*
 * Holds a network probe challenge decoded from JSON, mapping snake_case keys to properties such as
 * timing limits, a submission path and candidates.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent schema_version becomes 0 and absent candidates an empty list; any other missing key makes
 * decoding fail.
 */
@Serializable
data class RuntimeNetworkProbeChallengeDto(
    @SerialName("schema_version") val schemaVersion: Int = 0,
    @SerialName("challenge_id") val challengeId: String,
    @SerialName("issued_at") val issuedAt: String,
    @SerialName("expires_at") val expiresAt: String,
    @SerialName("samples_per_candidate") val samplesPerCandidate: Int,
    @SerialName("timeout_ms") val timeoutMs: Long,
    @SerialName("receipt_grace_ms") val receiptGraceMs: Long,
    @SerialName("submission_path") val submissionPath: String,
    val candidates: List<RuntimeNetworkProbeCandidateDto> = emptyList(),
)
