/*
 * Serializable command holding a request id, action, channel id and optional attempt id, with
 * snake_case JSON keys.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because attemptId defaults to null, JSON without attempt_id still decodes.
 */
@Serializable
data class PttRealtimeCommandDto(
    @SerialName("request_id") val requestId: String,
    val action: String,
    @SerialName("channel_id") val channelId: String,
    @SerialName("attempt_id") val attemptId: String? = null,
)
