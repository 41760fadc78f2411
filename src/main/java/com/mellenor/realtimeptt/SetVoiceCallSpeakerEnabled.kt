/*
 * Callback that forwards the enabled flag to setVoiceCallSpeakerEnabled on the held view model.
 */
package com.mellenor.realtimeptt

internal class SetVoiceCallSpeakerEnabled(
    private val viewModel: PTTAppViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setVoiceCallSpeakerEnabled(enabled)
    }
}
