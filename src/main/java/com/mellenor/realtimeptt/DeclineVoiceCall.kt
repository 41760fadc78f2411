package com.mellenor.realtimeptt

/**
 * Forwards the call id as given, with no check for unknown or empty ids.
 */
internal class DeclineVoiceCall(
    private val receiver: PTTAppViewModel,
) : (String) -> Unit {
    override fun invoke(callId: String) {
        receiver.declineVoiceCall(callId)
    }
}
