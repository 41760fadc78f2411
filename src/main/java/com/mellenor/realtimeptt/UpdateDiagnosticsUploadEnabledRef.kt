package com.mellenor.realtimeptt

/** Включает или отключает отправку диагностики. */
class UpdateDiagnosticsUploadEnabledRef(private val viewModel: PTTAppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateDiagnosticsUploadEnabled(value)
    }
}
