package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException

// Falls back to empty preferences when the store cannot be read.
private suspend fun kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences>.handleReadLocaleModeError(
    throwable: Throwable,
) {
    // Non-IO failures are rethrown so they are not hidden as an empty store.
    if (throwable !is IOException) throw throwable
    emit(emptyPreferences())
}
