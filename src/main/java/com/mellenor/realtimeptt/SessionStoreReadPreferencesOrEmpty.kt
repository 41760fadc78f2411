package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.readPreferencesOrEmpty(error: Throwable) {
  // A read IOException becomes empty preferences, so readers see defaults. Other errors are
  // rethrown.
  if (error is IOException) {
    emit(emptyPreferences())
  } else {
    throw error
  }
}
