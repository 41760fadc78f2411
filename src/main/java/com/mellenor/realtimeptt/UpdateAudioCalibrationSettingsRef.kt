package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings

/** Обновляет настройки калибровки звука. */
class UpdateAudioCalibrationSettingsRef(private val viewModel: PTTAppViewModel) : (PTTAudioCalibrationSettings) -> Unit {
    override fun invoke(value: PTTAudioCalibrationSettings) {
        viewModel.updateAudioCalibrationSettings(value)
    }
}
