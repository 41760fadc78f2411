package com.mellenor.realtimeptt

import androidx.datastore.preferences.core.MutablePreferences
import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings

private fun SessionStoreSaveAudioCalibrationSettings(
    preferences: MutablePreferences,
    normalized: PTTAudioCalibrationSettings,
) {
    // Values are written as passed in; this function does no clamping or range check.
    preferences[SessionStore.Keys.AUDIO_CAPTURE_GAIN_LIMIT_PERCENT] = normalized.captureGainLimitPercent
    preferences[SessionStore.Keys.AUDIO_PLAYOUT_GAIN_PERCENT] = normalized.playoutGainPercent
}
