package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentDto
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentSessionExchangeResponseDto

private fun SessionStoreSavePreferences(
    preferences: MutablePreferences,
    stored: PersistedSession,
    sessionStore: SessionStore,
) {
    // Scalar fields are overwritten on every save; only the two JSON entries below can be removed.
    preferences[SessionStore.Keys.TOKEN] = stored.token
    preferences[SessionStore.Keys.ACTOR_ID] = stored.actorId
    preferences[SessionStore.Keys.ACTOR_TYPE] = stored.actorType
    preferences[SessionStore.Keys.EMAIL] = stored.email
    preferences[SessionStore.Keys.LOGIN_CODE] = stored.loginCode
    preferences[SessionStore.Keys.DISPLAY_NAME] = stored.displayName
    preferences[SessionStore.Keys.SESSION_ID] = stored.sessionId
    preferences[SessionStore.Keys.DEVICE_NAME] = stored.deviceName
    preferences[SessionStore.Keys.FEATURE_KEYS] = stored.featureKeys
    preferences[SessionStore.Keys.EXPIRES_AT] = stored.expiresAt
    // A null assignment removes the key instead of leaving the previous JSON, so a later read
    // cannot restore a stale assignment.
    if (stored.runtimeAssignment == null) {
        preferences.remove(SessionStore.Keys.RUNTIME_ASSIGNMENT_JSON)
    } else {
        preferences[SessionStore.Keys.RUNTIME_ASSIGNMENT_JSON] =
            sessionStore.json.encodeToString(RuntimeAssignmentDto.serializer(), stored.runtimeAssignment)
    }
    // Same rule as the assignment: null clears the stored edge-session JSON.
    if (stored.runtimeEdgeSession == null) {
        preferences.remove(SessionStore.Keys.RUNTIME_EDGE_SESSION_JSON)
    } else {
        preferences[SessionStore.Keys.RUNTIME_EDGE_SESSION_JSON] =
            sessionStore.json.encodeToString(RuntimeAssignmentSessionExchangeResponseDto.serializer(), stored.runtimeEdgeSession)
    }
}
