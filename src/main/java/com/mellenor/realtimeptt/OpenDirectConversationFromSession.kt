package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.ptt.PTTActiveSessionSummary

/**
 * Forwards the active session summary unchanged to the view model.
 */
internal class OpenDirectConversationFromSession(
    private val receiver: PTTAppViewModel,
) : (PTTActiveSessionSummary) -> Unit {
    override fun invoke(summary: PTTActiveSessionSummary) {
        receiver.openDirectConversationFromSession(summary)
    }
}
