package com.mellenor.realtimeptt

/**
 * Callable as a no-argument function that forwards each call to the view model.
 */
internal class SendVoiceMessageRecording(
    private val receiver: PTTAppViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.sendVoiceMessageRecording()
    }
}
