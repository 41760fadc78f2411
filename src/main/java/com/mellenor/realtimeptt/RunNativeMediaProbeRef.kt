package com.mellenor.realtimeptt

internal class RunNativeMediaProbeRef(private val viewModel: PTTAppViewModel) : (NativeMediaProbeStage) -> Unit {
    override fun invoke(stage: NativeMediaProbeStage) {
        viewModel.runNativeMediaProbe(stage)
    }
}
