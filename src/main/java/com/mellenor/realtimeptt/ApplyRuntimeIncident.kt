package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyRuntimeIncident(
    atMs: Long,
    reason: String,
) {
    this[SessionStore.Keys.RUNTIME_INCIDENT_AT_MS] = atMs
    this[SessionStore.Keys.RUNTIME_INCIDENT_REASON] = reason
}
