package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun SessionStoreReadSelectedChannelIdPreferences(
    collector: FlowCollector<Preferences>,
    throwable: Throwable,
) {
    // A failed disk read emits an empty snapshot instead of failing; anything else is rethrown.
    if (throwable is IOException) {
        collector.emit(emptyPreferences())
    } else {
        throw throwable
    }
}
