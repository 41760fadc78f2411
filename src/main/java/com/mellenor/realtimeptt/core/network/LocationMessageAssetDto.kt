/*
 * Holds a location attached to a message as a kotlinx.serialization data class, mapping snake_case
 * JSON keys such as report_id and map_url to Kotlin properties.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Only latitude and longitude have no defaults, so decoding JSON that lacks either fails, while
 * every other key may be absent.
 */
@Serializable
data class LocationMessageAssetDto(
    @SerialName("report_id")
    val reportId: String = "",
    val latitude: Double,
    val longitude: Double,
    @SerialName("altitude_m")
    val altitudeM: Double? = null,
    @SerialName("accuracy_m")
    val accuracyM: Double = 0.0,
    val provider: String = "",
    @SerialName("captured_at")
    val capturedAt: String = "",
    val label: String = "",
    val address: String = "",
    @SerialName("map_url")
    val mapUrl: String = "",
    val metadata: JsonObject? = null,
)
