package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException

// Falls back to empty preferences when the store cannot be read.
private suspend fun kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences>.handleReadHomeDisplaySettingsError(
    throwable: Throwable,
) {
    // Only IOException is recovered; cancellation and other errors still propagate to the
    // collector.
    if (throwable !is IOException) throw throwable
    emit(emptyPreferences())
}
