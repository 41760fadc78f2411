/*
 * Callback that takes a ContactSummary and hands it directly to openDirectConversation on the view
 * model, with no filtering of its own.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.contacts.ContactSummary

internal class OpenDirectConversation(
    private val viewModel: PTTAppViewModel,
) : (ContactSummary) -> Unit {
    override fun invoke(summary: ContactSummary) {
        viewModel.openDirectConversation(summary)
    }
}
