package com.mellenor.realtimeptt

/** Turns the Emergency SOS flash alarm on or off. */
class UpdateEmergencySosFlashAlarmEnabledRef(private val viewModel: PTTAppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateEmergencySosFlashAlarmEnabled(value)
    }
}
