/*
 * Saves the locale mode under its preference key as the enum constant's name, not its ordinal.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

import com.mellenor.realtimeptt.feature.settings.LocaleMode

internal suspend fun saveLocaleModeEdit(
    preferences: MutablePreferences,
    mode: LocaleMode
) {
    preferences[SessionStore.Keys.LOCALE_MODE] = mode.name
}
