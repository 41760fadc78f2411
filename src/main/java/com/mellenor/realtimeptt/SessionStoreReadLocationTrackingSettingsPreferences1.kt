package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException

// Falls back to empty preferences when the store cannot be read.
private suspend fun kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences>.handleReadLocationTrackingSettingsError(
    throwable: Throwable,
) {
    if (throwable !is IOException) throw throwable
    // Readers then see every key as absent, exactly as with a new store.
    emit(emptyPreferences())
}
