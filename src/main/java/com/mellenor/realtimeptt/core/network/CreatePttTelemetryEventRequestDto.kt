/*
 * Describes one telemetry event as a kotlinx.serialization JSON object, mapping the multi-word
 * camelCase properties to snake_case keys through SerialName.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The five non-null properties have no defaults and must be given; the rest default to null, and
 * whether those defaults are written out depends on the Json instance's encodeDefaults setting.
 */
@Serializable
data class CreatePttTelemetryEventRequestDto(
    @SerialName("attempt_id") val attemptId: String,
    @SerialName("burst_id") val burstId: String? = null,
    @SerialName("channel_id") val channelId: String,
    val source: String,
    val role: String,
    @SerialName("client_instance_id") val clientInstanceId: String? = null,
    @SerialName("device_label") val deviceLabel: String? = null,
    @SerialName("event_name") val eventName: String,
    @SerialName("occurred_at") val occurredAt: String? = null,
    @SerialName("elapsed_ms") val elapsedMs: Long? = null,
    val payload: JsonObject? = null,
)
