/*
 * Describes one node endpoint read from JSON with snake_case keys, giving its realtime WebSocket
 * URL, session exchange URL and ticket.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When region or priority keys are absent they become an empty string or zero; the others must be
 * present.
 */
@Serializable
data class RuntimeAssignmentEndpointDto(
    @SerialName("node_id") val nodeId: String,
    @SerialName("region") val region: String = "",
    @SerialName("priority") val priority: Int = 0,
    @SerialName("realtime_wss_url") val realtimeWssUrl: String,
    @SerialName("session_exchange_url") val sessionExchangeUrl: String,
    @SerialName("ticket") val ticket: String
)
