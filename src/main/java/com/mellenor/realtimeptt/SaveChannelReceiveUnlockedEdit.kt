/*
 * Stores the channel receive unlocked flag under its preference key, replacing any previous value.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun saveChannelReceiveUnlockedEdit(
    preferences: MutablePreferences,
    unlocked: Boolean
) {
    preferences[SessionStore.Keys.CHANNEL_RECEIVE_UNLOCKED] = unlocked
}
