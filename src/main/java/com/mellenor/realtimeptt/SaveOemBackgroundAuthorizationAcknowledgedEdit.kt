/*
 * Records whether the OEM background authorization was acknowledged, overwriting the stored flag
 * with the given boolean.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveOemBackgroundAuthorizationAcknowledgedEdit(
    preferences: MutablePreferences,
    acknowledged: Boolean
) {
    preferences[SessionStore.Keys.OEM_BACKGROUND_AUTHORIZATION_ACKNOWLEDGED] = acknowledged
}
