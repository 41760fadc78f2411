package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException

// Falls back to empty preferences when the store cannot be read.
private suspend fun kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences>.handleReadOverlaySettingsError(
    throwable: Throwable,
) {
    // Only I/O read failures fall back; any other throwable reaches the collector unchanged.
    if (throwable !is IOException) throw throwable
    emit(emptyPreferences())
}
