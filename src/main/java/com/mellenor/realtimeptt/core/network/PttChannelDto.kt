/*
 * Holds one channel record decoded by kotlinx.serialization, mapping the JSON snake_case keys onto
 * camelCase properties through SerialName.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be absent from the input; every other property is required, so decoding
 * fails when one is missing.
 */
@Serializable
data class PttChannelDto(
    val id: String,
    val slug: String,
    val name: String,
    @SerialName("channel_mode") val channelMode: String,
    val status: String,
    @SerialName("linked_conversation_id") val linkedConversationId: String = "",
    @SerialName("organization_unit_name") val organizationUnitName: String? = null,
    @SerialName("my_role") val myRole: String,
    @SerialName("receive_enabled") val receiveEnabled: Boolean = true,
    @SerialName("member_count") val memberCount: Int,
    @SerialName("current_selected") val currentSelected: Boolean = false,
)
