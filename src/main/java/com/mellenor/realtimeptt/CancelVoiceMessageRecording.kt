/*
 * Wraps the view model's cancelVoiceMessageRecording as a no-argument callback object.
 */
package com.mellenor.realtimeptt

internal class CancelVoiceMessageRecording(
    private val viewModel: PTTAppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelVoiceMessageRecording()
    }
}
