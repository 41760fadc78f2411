/*
 * Callback that asks the view model to dismiss the direct PTT overlay.
 */
package com.mellenor.realtimeptt

internal class DismissDirectPttOverlayAction(
    private val viewModel: PTTAppViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissDirectPttOverlay()
    }
}
