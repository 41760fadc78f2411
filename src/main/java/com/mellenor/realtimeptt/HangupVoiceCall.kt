package com.mellenor.realtimeptt

/**
 * The call id passes through unchanged, with no check that the call exists.
 */
internal class HangupVoiceCall(
    private val receiver: PTTAppViewModel,
) : (String) -> Unit {
    override fun invoke(callId: String) {
        receiver.hangupVoiceCall(callId)
    }
}
