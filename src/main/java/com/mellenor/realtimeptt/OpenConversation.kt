/*
 * Callback that takes a ConversationSummary and hands it directly to the view model's
 * openConversation, adding no checks of its own.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.messaging.ConversationSummary

internal class OpenConversation(
    private val viewModel: PTTAppViewModel,
) : (ConversationSummary) -> Unit {
    override fun invoke(summary: ConversationSummary) {
        viewModel.openConversation(summary)
    }
}
