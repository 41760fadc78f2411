/*
 * Callback that takes an active PTT session summary and forwards it unchanged to
 * openDirectConversationFromSession; the wrapper keeps no state between calls.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.ptt.PTTActiveSessionSummary

internal class OpenDirectConversationFromSession(
    private val viewModel: PTTAppViewModel,
) : (PTTActiveSessionSummary) -> Unit {
    override fun invoke(summary: PTTActiveSessionSummary) {
        viewModel.openDirectConversationFromSession(summary)
    }
}
