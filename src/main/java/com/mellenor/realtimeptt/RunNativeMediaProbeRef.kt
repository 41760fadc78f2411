package com.mellenor.realtimeptt

/**
 * Callback passing each NativeMediaProbeStage unchanged to the view model's runNativeMediaProbe.
 */
class RunNativeMediaProbeRef(private val viewModel: PTTAppViewModel) : (NativeMediaProbeStage) -> Unit {
    override fun invoke(stage: NativeMediaProbeStage) {
        viewModel.runNativeMediaProbe(stage)
    }
}
