/*
 * Holds one contact record decoded by kotlinx.serialization, with snake_case JSON keys mapped to
 * camelCase properties through SerialName.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only userId, handle and displayName lack defaults and must be present in the JSON; any other
 * missing key decodes to a default value, so absent permission flags read as false, the session
 * count as zero and lastContactedAt as null.
 */
@Serializable
data class ContactDto(
    @SerialName("user_id") val userId: String,
    val handle: String,
    @SerialName("login_code") val loginCode: String = "",
    @SerialName("display_name") val displayName: String,
    val alias: String = "",
    val favorite: Boolean = false,
    val pinned: Boolean = false,
    @SerialName("last_contacted_at") val lastContactedAt: String? = null,
    @SerialName("visibility_reasons") val visibilityReasons: List<String> = emptyList(),
    @SerialName("can_message") val canMessage: Boolean = false,
    @SerialName("can_ptt_direct") val canPttDirect: Boolean = false,
    @SerialName("can_voice_call") val canVoiceCall: Boolean = false,
    @SerialName("active_session_count") val activeSessionCount: Int = 0
)
