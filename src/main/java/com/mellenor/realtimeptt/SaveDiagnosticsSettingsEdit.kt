/*
 * Writes the diagnostics upload toggle from the settings object into the given preferences,
 * overwriting whatever that key held.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

import com.mellenor.realtimeptt.feature.settings.DeviceDiagnosticsSettings

internal suspend fun saveDiagnosticsSettingsEdit(
    preferences: MutablePreferences,
    settings: DeviceDiagnosticsSettings
) {
    preferences[SessionStore.Keys.DEVICE_DIAGNOSTICS_UPLOAD_ENABLED] = settings.uploadEnabled
}
