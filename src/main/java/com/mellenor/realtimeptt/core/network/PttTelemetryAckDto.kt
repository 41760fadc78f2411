/*
 * Holds a telemetry acknowledgement; absent fields default to not accepted and no attempt id.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PttTelemetryAckDto(
    val accepted: Boolean = false,
    @SerialName("attempt_id") val attemptId: String? = null,
)
