package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyRealtimeSyncCursor(
    normalizedUserId: String,
    normalizedCursor: Long,
) {
    this[SessionStore.Keys.REALTIME_SYNC_CURSOR_USER_ID] = normalizedUserId
    this[SessionStore.Keys.REALTIME_SYNC_CURSOR] = normalizedCursor
}
