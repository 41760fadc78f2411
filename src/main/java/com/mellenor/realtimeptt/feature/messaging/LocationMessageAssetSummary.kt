/*
 * Holds one location's coordinates, accuracy, provider, capture time, label, address and map link;
 * only altitude may be null.
 */
package com.mellenor.realtimeptt.feature.messaging

data class LocationMessageAssetSummary(
    val reportId: String,
    val latitude: Double,
    val longitude: Double,
    val altitudeM: Double?,
    val accuracyM: Double,
    val provider: String,
    val capturedAt: String,
    val label: String,
    val address: String,
    val mapUrl: String,
)
