package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyRuntimeCleanStop(atMs: Long) {
    this[SessionStore.Keys.RUNTIME_CLEAN_STOP_AT_MS] = atMs
}
