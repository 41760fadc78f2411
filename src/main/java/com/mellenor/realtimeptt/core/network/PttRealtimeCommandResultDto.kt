/*
 * Holds the JSON-decoded result of one realtime command, matched by request ID, with optional
 * code, message, floor, state and event details.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so JSON without those keys still decodes.
 */
@Serializable
data class PttRealtimeCommandResultDto(
    @SerialName("request_id")
    val requestId: String,
    val action: String,
    val success: Boolean,
    val code: String? = null,
    val message: String? = null,
    val floor: PttFloorStateDto? = null,
    val state: PttChannelStateDto? = null,
    val event: PttEventDto? = null
)
