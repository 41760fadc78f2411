package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Overwrites any stored id. The value comes from the caller and is not generated here.
 */
private fun MutablePreferences.setClientInstanceId(generated: String) {
  set(SessionStore.Keys.CLIENT_INSTANCE_ID, generated)
}
