package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.readDiagnosticsPreferencesOrEmpty(error: Throwable) {
  // An IOException becomes empty preferences, so diagnostics settings read as defaults. Other
  // errors propagate.
  if (error is IOException) {
    emit(emptyPreferences())
  } else {
    throw error
  }
}
