/*
 * Reads the accepted-event count, which decodes as 0 when the accepted key is absent.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceDiagnosticEventsAckDto(
    val accepted: Int = 0
)
