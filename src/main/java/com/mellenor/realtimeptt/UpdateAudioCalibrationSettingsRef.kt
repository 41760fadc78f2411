/*
 * Callback that runs updateAudioCalibrationSettings in a coroutine launched on viewModelScope.
 * Invoke returns at once, and the work is cancelled together with the view model's scope.
 */
package com.mellenor.realtimeptt

import androidx.lifecycle.viewModelScope
import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings
import kotlinx.coroutines.launch

/** Updates the audio calibration settings. */
class UpdateAudioCalibrationSettingsRef(private val viewModel: PTTAppViewModel) : (PTTAudioCalibrationSettings) -> Unit {
    override fun invoke(value: PTTAudioCalibrationSettings) {
        viewModel.viewModelScope.launch { viewModel.updateAudioCalibrationSettings(value) }
    }
}
