package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

import com.mellenor.realtimeptt.core.network.RuntimeAssignmentSessionExchangeResponseDto

internal fun MutablePreferences.applyRuntimeEdgeSession(
    edgeSession: RuntimeAssignmentSessionExchangeResponseDto?,
    store: SessionStore,
) {
    if (edgeSession == null) {
        remove(SessionStore.Keys.RUNTIME_EDGE_SESSION_JSON)
    } else {
        this[SessionStore.Keys.RUNTIME_EDGE_SESSION_JSON] =
            store.json.encodeToString(RuntimeAssignmentSessionExchangeResponseDto.serializer(), edgeSession)
    }
}
