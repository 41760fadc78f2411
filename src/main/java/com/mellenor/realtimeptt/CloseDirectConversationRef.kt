/*
 * Zero-argument callback that forwards each call to the view model's closeDirectConversation.
 */
package com.mellenor.realtimeptt

class CloseDirectConversationRef(private val viewModel: PTTAppViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeDirectConversation()
    }
}
