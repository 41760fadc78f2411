package com.mellenor.realtimeptt

/** Turns the diagnostics upload on or off. */
class UpdateDiagnosticsUploadEnabledRef(private val viewModel: PTTAppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateDiagnosticsUploadEnabled(value)
    }
}
