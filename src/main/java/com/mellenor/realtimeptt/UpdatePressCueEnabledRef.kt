/*
 * Boolean callback forwarding each value directly to the view model's updatePressCueEnabled.
 */
package com.mellenor.realtimeptt

class UpdatePressCueEnabledRef(private val viewModel: PTTAppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updatePressCueEnabled(value)
    }
}
