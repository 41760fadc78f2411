/*
 * Exposes the view model's openHomeRealtimeNotice as a no-argument function value.
 */
package com.mellenor.realtimeptt

internal class OpenHomeRealtimeNotice(
    private val viewModel: PTTAppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openHomeRealtimeNotice()
    }
}
