package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException

// Falls back to empty preferences when the store cannot be read.
private suspend fun kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences>.handleReadOverlayPlacementError(
    throwable: Throwable,
) {
    if (throwable !is IOException) throw throwable
    // One empty value replaces the failed read, so no stored key is visible.
    emit(emptyPreferences())
}
