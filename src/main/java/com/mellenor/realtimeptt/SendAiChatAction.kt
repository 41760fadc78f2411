/*
 * Callback that sends the AI chat input, read from the view model's UI state at the moment it is
 * called.
 */
package com.mellenor.realtimeptt

internal class SendAiChatAction(
    private val viewModel: PTTAppViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.sendAiChat(viewModel.uiState.value.aiMode.chatInput)
    }
}
