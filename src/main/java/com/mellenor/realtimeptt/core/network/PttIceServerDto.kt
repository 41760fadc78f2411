/*
 * Holds one ICE server entry for kotlinx.serialization; every property has a default, so JSON
 * omitting any key still decodes.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PttIceServerDto(
    val urls: List<String> = emptyList(),
    val username: String? = null,
    val credential: String? = null,
    @SerialName("credential_type") val credentialType: String? = null,
)
