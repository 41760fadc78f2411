/*
 * Function object whose every invocation calls sendVoiceMessageRecording on the view model.
 */
package com.mellenor.realtimeptt

internal class SendVoiceMessageRecording(
    private val viewModel: PTTAppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.sendVoiceMessageRecording()
    }
}
