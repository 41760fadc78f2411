/*
 * Callback that takes a MessageSummary and forwards it to openLocationMessageMap; the wrapper
 * holds only the view model reference.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.messaging.MessageSummary

internal class OpenLocationMessageMap(
    private val viewModel: PTTAppViewModel,
) : (MessageSummary) -> Unit {
    override fun invoke(summary: MessageSummary) {
        viewModel.openLocationMessageMap(summary)
    }
}
