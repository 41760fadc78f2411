/*
 * Boolean callback forwarding each value directly to the view model's updateHideScreenPtt.
 */
package com.mellenor.realtimeptt

class UpdateHideScreenPttRef(private val viewModel: PTTAppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateHideScreenPtt(value)
    }
}
