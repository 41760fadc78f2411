/*
 * Writes the active location tracking toggle from the settings object into the given preferences,
 * replacing any earlier value.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

import com.mellenor.realtimeptt.feature.settings.LocationTrackingSettings

internal suspend fun saveLocationTrackingSettingsEdit(
    preferences: MutablePreferences,
    settings: LocationTrackingSettings
) {
    preferences[SessionStore.Keys.LOCATION_ACTIVE_TRACKING_ENABLED] = settings.activeTrackingEnabled
}
