/*
 * Map view state for one captured location; it is closed by default with zeroed coordinates, and
 * altitude may be null.
 */
package com.mellenor.realtimeptt

data class LocationMapUiState(
    val open: Boolean = false,
    val title: String = "",
    val subtitle: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val altitudeM: Double? = null,
    val accuracyM: Double = 0.0,
    val provider: String = "",
    val capturedAt: String = "",
)
