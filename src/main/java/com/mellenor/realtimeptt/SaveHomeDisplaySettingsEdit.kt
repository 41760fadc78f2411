/*
 * Writes the hide-screen-PTT flag and contact name display mode into the given preferences.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

import com.mellenor.realtimeptt.feature.settings.HomeDisplaySettings

internal suspend fun saveHomeDisplaySettingsEdit(
    preferences: MutablePreferences,
    settings: HomeDisplaySettings
) {
    preferences[SessionStore.Keys.HOME_HIDE_SCREEN_PTT] = settings.hideScreenPtt
    // Stores the constant's name, so renaming a constant changes the saved text.
    preferences[SessionStore.Keys.CONTACT_NAME_DISPLAY_MODE] = settings.contactNameDisplayMode.name
}
