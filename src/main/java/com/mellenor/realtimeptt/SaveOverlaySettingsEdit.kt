/*
 * Writes the overlay enabled flag and the overlay mode into the given preferences, the mode as its
 * enum constant name.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

import com.mellenor.realtimeptt.feature.settings.PTTOverlaySettings

internal suspend fun saveOverlaySettingsEdit(
    preferences: MutablePreferences,
    settings: PTTOverlaySettings
) {
    preferences[SessionStore.Keys.OVERLAY_ENABLED] = settings.enabled
    preferences[SessionStore.Keys.OVERLAY_MODE] = settings.mode.name
}
