package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun SessionStoreReadRuntimeSurvivalSnapshotPreferences(
    collector: FlowCollector<Preferences>,
    throwable: Throwable,
) {
    // IO failures become one empty Preferences emission, leaving every key absent; any other
    // throwable is rethrown unchanged.
    if (throwable is IOException) {
        collector.emit(emptyPreferences())
    } else {
        throw throwable
    }
}
