/*
 * Callback that passes the chosen AiModeTab straight to selectAiModeTab on the view model.
 */
package com.mellenor.realtimeptt

internal class SelectAiModeTab(
    private val viewModel: PTTAppViewModel,
) : (AiModeTab) -> Unit {
    override fun invoke(tab: AiModeTab) {
        viewModel.selectAiModeTab(tab)
    }
}
