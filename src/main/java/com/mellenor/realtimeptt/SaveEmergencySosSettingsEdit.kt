/*
 * Writes the two emergency SOS toggles, flash alarm and photo capture, onto their separate
 * preference keys; both are set together in one call.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

import com.mellenor.realtimeptt.feature.settings.EmergencySosSettings

internal suspend fun saveEmergencySosSettingsEdit(
    preferences: MutablePreferences,
    settings: EmergencySosSettings
) {
    preferences[SessionStore.Keys.EMERGENCY_SOS_FLASH_ALARM_ENABLED] = settings.flashAlarmEnabled
    preferences[SessionStore.Keys.EMERGENCY_SOS_PHOTO_CAPTURE_ENABLED] = settings.photoCaptureEnabled
}
