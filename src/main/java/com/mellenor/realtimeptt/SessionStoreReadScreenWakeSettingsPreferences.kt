package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun SessionStoreReadScreenWakeSettingsPreferences(
    collector: FlowCollector<Preferences>,
    throwable: Throwable,
) {
    // Only IOException is absorbed; cancellation and other failures are rethrown so the flow still
    // terminates.
    if (throwable is IOException) {
        collector.emit(emptyPreferences())
    } else {
        throw throwable
    }
}
