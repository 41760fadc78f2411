/*
 * Serializable record of one network probe sample, mapping its candidate, receipt, sample index,
 * outcome and round-trip time to snake_case JSON keys.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing receipt_id or round_trip_ms decode to an empty string and zero.
 */
@Serializable
data class RuntimeNetworkProbeObservationDto(
    @SerialName("candidate_id") val candidateId: String,
    @SerialName("receipt_id") val receiptId: String = "",
    @SerialName("sample_index") val sampleIndex: Int,
    val outcome: String,
    @SerialName("round_trip_ms") val roundTripMs: Int = 0,
)
