package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import java.io.IOException

import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<Preferences>.readAudioCalibrationPreferencesOrEmpty(error: Throwable) {
  // An IOException becomes empty preferences, so calibration falls back to defaults. Anything else
  // propagates.
  if (error is IOException) {
    emit(emptyPreferences())
  } else {
    throw error
  }
}
