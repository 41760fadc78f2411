package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

private suspend fun SessionStoreReadStandbyReceiveChannelIdPreferences(
    collector: FlowCollector<Preferences>,
    throwable: Throwable,
) {
    // Empty preferences stand in for a failed file read; any other throwable ends the flow by
    // rethrowing.
    if (throwable is IOException) {
        collector.emit(emptyPreferences())
    } else {
        throw throwable
    }
}
