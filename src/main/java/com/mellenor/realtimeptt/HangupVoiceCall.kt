/*
 * Callback that takes a call id string and passes it unchanged to hangupVoiceCall.
 */
package com.mellenor.realtimeptt

internal class HangupVoiceCall(
    private val viewModel: PTTAppViewModel,
) : (String) -> Unit {
    override fun invoke(callId: String) {
        viewModel.hangupVoiceCall(callId)
    }
}
