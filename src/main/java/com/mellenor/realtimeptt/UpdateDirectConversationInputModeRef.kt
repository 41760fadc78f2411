/*
 * Callback forwarding each selected DirectConversationInputMode unchanged to the view model's
 * updateDirectConversationInputMode.
 */
package com.mellenor.realtimeptt

class UpdateDirectConversationInputModeRef(private val viewModel: PTTAppViewModel) : (DirectConversationInputMode) -> Unit {
    override fun invoke(mode: DirectConversationInputMode) {
        viewModel.updateDirectConversationInputMode(mode)
    }
}
