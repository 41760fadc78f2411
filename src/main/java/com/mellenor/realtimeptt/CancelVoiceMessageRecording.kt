package com.mellenor.realtimeptt

/**
 * Holds only the view model and forwards each call, keeping no state of its own.
 */
internal class CancelVoiceMessageRecording(
    private val receiver: PTTAppViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.cancelVoiceMessageRecording()
    }
}
