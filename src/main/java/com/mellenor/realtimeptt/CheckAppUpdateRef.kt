package com.mellenor.realtimeptt

/** Starts the Android app update check through `PTTAppViewModel`. */
class CheckAppUpdateRef(private val viewModel: PTTAppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.checkAppUpdate()
    }
}
