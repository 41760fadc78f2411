/*
 * Writes the selected channel snapshot into preferences, dropping blank names.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeSelectedTalkgroupSnapshot(snapshot: SelectedTalkgroupSnapshot) {
    this[SessionStore.Keys.SELECTED_CHANNEL_ID] = snapshot.channelId
    // A blank name removes the stored key rather than saving an empty string.
    if (snapshot.channelName.isBlank()) {
        remove(SessionStore.Keys.SELECTED_CHANNEL_NAME)
    } else {
        this[SessionStore.Keys.SELECTED_CHANNEL_NAME] = snapshot.channelName
    }
}
