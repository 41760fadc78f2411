/*
 * Callback that passes the chosen on or off value for the AI speaker to the view model.
 */
package com.mellenor.realtimeptt

internal class SetAiSpeakerEnabledAction(
    private val viewModel: PTTAppViewModel
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setAiSpeakerEnabled(value)
    }
}
