package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun SessionStoreReadSelectedTalkgroupSnapshotPreferences(
    collector: FlowCollector<Preferences>,
    throwable: Throwable,
) {
    // An IOException is treated as an empty store, so every key reads absent; non-IO throwables
    // are rethrown.
    if (throwable is IOException) {
        collector.emit(emptyPreferences())
    } else {
        throw throwable
    }
}
