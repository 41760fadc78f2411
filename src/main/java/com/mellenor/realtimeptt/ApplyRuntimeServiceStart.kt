package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyRuntimeServiceStart(atMs: Long) {
    this[SessionStore.Keys.RUNTIME_SERVICE_START_AT_MS] = atMs
}
