/*
 * Wipes every stored session value from a DataStore preferences edit in one pass: credentials,
 * identity, feature keys, expiry, channel choices, the realtime sync cursor and the cached runtime
 * JSON.
 */
package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Keys that are already absent are skipped without error.
 */
internal fun MutablePreferences.clearSessionPreferences() {
  remove(SessionStore.Keys.TOKEN)
  remove(SessionStore.Keys.ACTOR_ID)
  remove(SessionStore.Keys.ACTOR_TYPE)
  remove(SessionStore.Keys.EMAIL)
  remove(SessionStore.Keys.DISPLAY_NAME)
  remove(SessionStore.Keys.SESSION_ID)
  remove(SessionStore.Keys.DEVICE_NAME)
  remove(SessionStore.Keys.FEATURE_KEYS)
  remove(SessionStore.Keys.EXPIRES_AT)
  remove(SessionStore.Keys.SELECTED_CHANNEL_ID)
  remove(SessionStore.Keys.SELECTED_CHANNEL_NAME)
  remove(SessionStore.Keys.STANDBY_RECEIVE_CHANNEL_ID)
  // The cursor is cleared together with its user id, so neither is left behind without the other.
  remove(SessionStore.Keys.REALTIME_SYNC_CURSOR_USER_ID)
  remove(SessionStore.Keys.REALTIME_SYNC_CURSOR)
  remove(SessionStore.Keys.RUNTIME_ASSIGNMENT_JSON)
  remove(SessionStore.Keys.RUNTIME_EDGE_SESSION_JSON)
}
