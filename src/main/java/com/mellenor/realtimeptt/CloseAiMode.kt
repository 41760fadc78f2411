/*
 * Exposes the view model's closeAiMode as a no-argument function value.
 */
package com.mellenor.realtimeptt

internal class CloseAiMode(
    private val viewModel: PTTAppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeAiMode()
    }
}
