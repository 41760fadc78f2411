/*
 * Adapts closeLocationMap on the held view model into a () -> Unit callback.
 */
package com.mellenor.realtimeptt

internal class CloseLocationMap(
    private val viewModel: PTTAppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeLocationMap()
    }
}
