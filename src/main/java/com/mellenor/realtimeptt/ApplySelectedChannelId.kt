package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applySelectedChannelId(
    channelId: String,
) {
    this[SessionStore.Keys.SELECTED_CHANNEL_ID] = channelId
}
