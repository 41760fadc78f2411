/*
 * Exposes the view model's clearError as a no-argument function value.
 */
package com.mellenor.realtimeptt

internal class ClearError(
    private val viewModel: PTTAppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
