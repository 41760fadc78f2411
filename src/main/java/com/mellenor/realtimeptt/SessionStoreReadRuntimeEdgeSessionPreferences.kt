package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun SessionStoreReadRuntimeEdgeSessionPreferences(
    collector: FlowCollector<Preferences>,
    throwable: Throwable,
) {
    // An unreadable store yields empty preferences so readers fall back to defaults; other errors
    // propagate.
    if (throwable is IOException) {
        collector.emit(emptyPreferences())
    } else {
        throw throwable
    }
}
