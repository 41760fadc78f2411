package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.readChannelReceiveUnlockedPreferencesOrEmpty(
  error: Throwable,
) {
  // An IOException yields empty preferences, so every channel reads as its default. Other errors
  // still propagate.
  if (error is IOException) {
    emit(emptyPreferences())
  } else {
    throw error
  }
}
