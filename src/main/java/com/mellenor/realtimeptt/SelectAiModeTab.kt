package com.mellenor.realtimeptt

/**
 * Forwards the selected tab unchanged, so reselecting the same tab still calls through.
 */
internal class SelectAiModeTab(
    private val receiver: PTTAppViewModel,
) : (AiModeTab) -> Unit {
    override fun invoke(tab: AiModeTab) {
        receiver.selectAiModeTab(tab)
    }
}
