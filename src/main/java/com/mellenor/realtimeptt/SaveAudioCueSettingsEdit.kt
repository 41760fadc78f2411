/*
 * Copies the press and release audio cue toggles from the settings object onto their own
 * preference keys, overwriting any earlier values.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

import com.mellenor.realtimeptt.feature.settings.PTTAudioCueSettings

internal suspend fun saveAudioCueSettingsEdit(
    preferences: MutablePreferences,
    settings: PTTAudioCueSettings
) {
    preferences[SessionStore.Keys.PLAY_PRESS_CUE] = settings.playPressCue
    preferences[SessionStore.Keys.PLAY_RELEASE_CUE] = settings.playReleaseCue
}
