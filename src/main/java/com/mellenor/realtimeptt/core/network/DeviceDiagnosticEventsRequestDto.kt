/*
 * Serializable request body that wraps a list of device diagnostic event DTOs under the JSON key
 * "events".
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceDiagnosticEventsRequestDto(
    val events: List<DeviceDiagnosticEventDto>,
)
