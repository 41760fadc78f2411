/*
 * Callback that takes a MessageSummary and forwards it unchanged to toggleVoiceMessagePlayback;
 * the wrapper holds only the view model reference.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.messaging.MessageSummary

internal class ToggleVoiceMessagePlayback(
    private val viewModel: PTTAppViewModel,
) : (MessageSummary) -> Unit {
    override fun invoke(summary: MessageSummary) {
        viewModel.toggleVoiceMessagePlayback(summary)
    }
}
