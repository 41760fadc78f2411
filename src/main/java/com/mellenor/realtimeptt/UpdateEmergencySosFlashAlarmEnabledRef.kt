package com.mellenor.realtimeptt

/** Включает или отключает вспышечное сопровождение Emergency SOS. */
class UpdateEmergencySosFlashAlarmEnabledRef(private val viewModel: PTTAppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateEmergencySosFlashAlarmEnabled(value)
    }
}
