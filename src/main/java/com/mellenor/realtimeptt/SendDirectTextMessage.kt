/*
 * Function object whose every invocation calls sendDirectTextMessage; it takes no input.
 */
package com.mellenor.realtimeptt

internal class SendDirectTextMessage(
    private val viewModel: PTTAppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendDirectTextMessage()
    }
}
