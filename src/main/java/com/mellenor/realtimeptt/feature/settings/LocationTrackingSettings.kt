/*
 * Holds a single active-tracking switch, which is off by default.
 */
package com.mellenor.realtimeptt.feature.settings

data class LocationTrackingSettings(
    val activeTrackingEnabled: Boolean = false,
)
