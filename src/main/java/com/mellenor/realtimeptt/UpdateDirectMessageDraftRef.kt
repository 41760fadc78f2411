/*
 * Callback passing the draft text unchanged to the view model's updateDirectMessageDraft.
 */
package com.mellenor.realtimeptt

class UpdateDirectMessageDraftRef(private val viewModel: PTTAppViewModel) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateDirectMessageDraft(text)
    }
}
