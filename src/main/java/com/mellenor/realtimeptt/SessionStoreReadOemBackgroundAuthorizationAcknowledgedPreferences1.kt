package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException

// Falls back to empty preferences when the store cannot be read.
private suspend fun kotlinx.coroutines.flow.FlowCollector<androidx.datastore.preferences.core.Preferences>.handleReadOemBackgroundAuthorizationAcknowledgedError(
    throwable: Throwable,
) {
    // Rethrowing keeps CancellationException and programming errors from being swallowed as
    // missing data.
    if (throwable !is IOException) throw throwable
    emit(emptyPreferences())
}
