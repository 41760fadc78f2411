package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyRuntimeHeartbeat(atMs: Long) {
    this[SessionStore.Keys.RUNTIME_HEARTBEAT_AT_MS] = atMs
}
