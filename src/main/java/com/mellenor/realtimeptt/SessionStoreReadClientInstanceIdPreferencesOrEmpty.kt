package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.readClientInstanceIdPreferencesOrEmpty(error: Throwable) {
  // An IOException yields empty preferences, so the instance id reads as absent. Others are
  // rethrown.
  if (error is IOException) {
    emit(emptyPreferences())
  } else {
    throw error
  }
}
