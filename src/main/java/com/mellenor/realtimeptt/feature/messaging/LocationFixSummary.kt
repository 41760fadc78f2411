/*
 * Records one position fix with required coordinates, accuracy and capture time; altitude,
 * vertical accuracy, bearing and speed default to null.
 */
package com.mellenor.realtimeptt.feature.messaging

data class LocationFixSummary(
    val provider: String,
    val latitude: Double,
    val longitude: Double,
    val altitudeM: Double? = null,
    val accuracyM: Double,
    val verticalAccuracyM: Double? = null,
    val bearingDeg: Double? = null,
    val speedMps: Double? = null,
    val isMockLocation: Boolean = false,
    val capturedAt: String,
)
