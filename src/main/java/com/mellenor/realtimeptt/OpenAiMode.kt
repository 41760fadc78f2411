/*
 * Function object whose every invocation calls openAiMode on the view model.
 */
package com.mellenor.realtimeptt

internal class OpenAiMode(
    private val viewModel: PTTAppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openAiMode()
    }
}
