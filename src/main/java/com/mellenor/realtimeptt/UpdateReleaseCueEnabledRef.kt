/*
 * Boolean callback forwarding each value directly to the view model's updateReleaseCueEnabled.
 */
package com.mellenor.realtimeptt

class UpdateReleaseCueEnabledRef(private val viewModel: PTTAppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateReleaseCueEnabled(value)
    }
}
