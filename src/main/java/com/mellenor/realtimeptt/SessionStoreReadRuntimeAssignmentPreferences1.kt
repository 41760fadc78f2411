package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException

// Falls back to empty preferences when the store cannot be read.
private suspend fun kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences>.handleReadRuntimeAssignmentError(
    throwable: Throwable,
) {
    if (throwable !is IOException) throw throwable
    // Emitted only after an IOException, so readers see no stored key at all.
    emit(emptyPreferences())
}
