package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

import com.mellenor.realtimeptt.core.network.RuntimeAssignmentDto

internal fun MutablePreferences.applyRuntimeAssignment(
    assignment: RuntimeAssignmentDto?,
    store: SessionStore,
) {
    if (assignment == null) {
        remove(SessionStore.Keys.RUNTIME_ASSIGNMENT_JSON)
        remove(SessionStore.Keys.RUNTIME_EDGE_SESSION_JSON)
    } else {
        this[SessionStore.Keys.RUNTIME_ASSIGNMENT_JSON] =
            store.json.encodeToString(RuntimeAssignmentDto.serializer(), assignment)
        remove(SessionStore.Keys.RUNTIME_EDGE_SESSION_JSON)
    }
}
