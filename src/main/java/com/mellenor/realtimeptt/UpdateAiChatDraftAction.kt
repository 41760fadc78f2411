/*
 * Callback that passes each edited AI chat draft text to the view model.
 */
package com.mellenor.realtimeptt

internal class UpdateAiChatDraftAction(
    private val viewModel: PTTAppViewModel
) : (String) -> Unit {
    override fun invoke(value: String) {
        viewModel.updateAiChatDraft(value)
    }
}
