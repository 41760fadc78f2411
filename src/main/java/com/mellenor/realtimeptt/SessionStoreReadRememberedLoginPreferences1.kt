package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException

// Falls back to empty preferences when the store cannot be read.
private suspend fun kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences>.handleReadRememberedLoginError(
    throwable: Throwable,
) {
    // Anything but IOException is thrown again so the fallback never hides real faults.
    if (throwable !is IOException) throw throwable
    emit(emptyPreferences())
}
