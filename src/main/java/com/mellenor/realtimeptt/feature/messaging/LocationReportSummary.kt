/*
 * Read-only record of one reported location, with the reporting user and device, provider, capture
 * and receive times, trust level and validation code.
 */
package com.mellenor.realtimeptt.feature.messaging

/**
 * As a data class, equality and hashing use all thirteen fields.
 */
data class LocationReportSummary(
    val id: String,
    val userId: String,
    val userDisplayName: String,
    val deviceLabel: String,
    val provider: String,
    val latitude: Double,
    val longitude: Double,
    val altitudeM: Double?,
    val accuracyM: Double,
    val capturedAt: String,
    val receivedAt: String,
    val trustLevel: String,
    val validationCode: String,
)
