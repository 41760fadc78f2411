/*
 * Maps one JSON object with snake_case keys onto Kotlin properties through kotlinx.serialization,
 * keeping granted_at and expires_at as unparsed strings.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Generates the serializer. A missing key that has no default, such as granted_at, makes decoding
 * fail. An absent owner_login_code, attempt_id or burst_id instead decodes to an empty string.
 */
@Serializable
data class PttFloorStateDto(
    @SerialName("owner_user_id") val ownerUserId: String,
    @SerialName("owner_session_id") val ownerSessionId: String,
    @SerialName("owner_handle") val ownerHandle: String,
    @SerialName("owner_login_code") val ownerLoginCode: String = "",
    @SerialName("owner_display_name") val ownerDisplayName: String,
    @SerialName("priority_rank") val priorityRank: Int,
    @SerialName("lease_version") val leaseVersion: Long,
    @SerialName("attempt_id") val attemptId: String = "",
    @SerialName("burst_id") val burstId: String = "",
    @SerialName("granted_at") val grantedAt: String,
    @SerialName("expires_at") val expiresAt: String,
)
