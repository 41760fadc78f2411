/*
 * Callback that asks the view model to dismiss the runtime guard.
 */
package com.mellenor.realtimeptt

internal class DismissRuntimeGuardAction(
    private val viewModel: PTTAppViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissRuntimeGuard()
    }
}
