/*
 * Function object whose every invocation calls loadConversations on the view model.
 */
package com.mellenor.realtimeptt

internal class LoadConversations(
    private val viewModel: PTTAppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadConversations()
    }
}
