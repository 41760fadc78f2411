/*
 * Saves or clears the standby receive channel id in preferences.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.writeStandbyReceiveChannelId(channelId: String) {
    // A blank id clears any earlier stored value.
    if (channelId.isBlank()) {
        remove(SessionStore.Keys.STANDBY_RECEIVE_CHANNEL_ID)
    } else {
        this[SessionStore.Keys.STANDBY_RECEIVE_CHANNEL_ID] = channelId
    }
}
