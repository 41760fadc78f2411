/*
 * Holds an authenticated session principal as kotlinx.serialization decodes it from JSON with
 * snake_case keys.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only loginCode and featureKeys may be absent, and they default to empty. Any other missing key
 * makes decoding fail, and expiresAt stays an unparsed string.
 */
@Serializable
data class PrincipalDto(
    @SerialName("session_id") val sessionId: String,
    @SerialName("actor_type") val actorType: String,
    @SerialName("actor_id") val actorId: String,
    val email: String,
    @SerialName("login_code") val loginCode: String = "",
    @SerialName("display_name") val displayName: String,
    @SerialName("feature_keys") val featureKeys: List<String> = emptyList(),
    @SerialName("expires_at") val expiresAt: String
)
