/*
 * Normalizes the calibration settings and saves the normalized copy to the session store before
 * putting that same copy in UI state, so the stored and shown values match.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings
import kotlinx.coroutines.flow.update

suspend fun PTTAppViewModel.updateAudioCalibrationSettings(settings: PTTAudioCalibrationSettings) {
    val normalized = settings.normalized()
    sessionStore.saveAudioCalibrationSettings(normalized)
    mutableUiState.update { current ->
        current.copy(
            settings = current.settings.copy(audioCalibrationSettings = normalized)
        )
    }
}
