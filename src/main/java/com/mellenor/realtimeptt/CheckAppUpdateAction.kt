package com.mellenor.realtimeptt

/**
 * Forwards the UI callback to the view model and holds no other state.
 */
private class CheckAppUpdateAction(
    private val viewModel: PTTAppViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.checkAppUpdate()
    }
}
