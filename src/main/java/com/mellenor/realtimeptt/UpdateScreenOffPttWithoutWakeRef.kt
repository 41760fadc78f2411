/*
 * Boolean callback forwarding each value unchanged to the view model's
 * updateScreenOffPttWithoutWake.
 */
package com.mellenor.realtimeptt

class UpdateScreenOffPttWithoutWakeRef(private val viewModel: PTTAppViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.updateScreenOffPttWithoutWake(value)
    }
}
