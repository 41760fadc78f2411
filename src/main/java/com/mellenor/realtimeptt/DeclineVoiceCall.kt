/*
 * Callback that takes a call id string and passes it unchanged to declineVoiceCall.
 */
package com.mellenor.realtimeptt

internal class DeclineVoiceCall(
    private val viewModel: PTTAppViewModel,
) : (String) -> Unit {
    override fun invoke(callId: String) {
        viewModel.declineVoiceCall(callId)
    }
}
