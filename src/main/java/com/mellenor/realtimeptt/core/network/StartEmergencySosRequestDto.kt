/*
 * Request body for starting an emergency SOS on a channel, with an optional duration in
 * milliseconds and an optional location fix.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only channel_id is required when decoding, because durationMs and location default to null if
 * the input omits them.
 */
@Serializable
data class StartEmergencySosRequestDto(
    @SerialName("channel_id")
    val channelId: String,
    @SerialName("duration_ms")
    val durationMs: Long? = null,
    val location: LocationFixRequestDto? = null
)
