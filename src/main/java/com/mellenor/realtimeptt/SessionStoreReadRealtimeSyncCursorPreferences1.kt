package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException

// Falls back to empty preferences when the store cannot be read.
private suspend fun kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences>.handleReadRealtimeSyncCursorError(
    throwable: Throwable,
) {
    // An unreadable store looks like one with no keys to anyone collecting this flow.
    if (throwable !is IOException) throw throwable
    emit(emptyPreferences())
}
