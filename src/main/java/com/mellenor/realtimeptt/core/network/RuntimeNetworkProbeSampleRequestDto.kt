/*
 * Describes one network probe sample request; kotlinx.serialization writes sampleIndex and
 * clientNonce under snake_case JSON keys.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RuntimeNetworkProbeSampleRequestDto(
    val ticket: String,
    @SerialName("sample_index")
    val sampleIndex: Int,
    @SerialName("client_nonce")
    val clientNonce: String,
)
