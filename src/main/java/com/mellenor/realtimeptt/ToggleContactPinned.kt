/*
 * Callback that takes a ContactSummary and passes it unchanged to toggleContactPinned; the wrapper
 * holds no state of its own.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.contacts.ContactSummary

internal class ToggleContactPinned(
    private val viewModel: PTTAppViewModel,
) : (ContactSummary) -> Unit {
    override fun invoke(summary: ContactSummary) {
        viewModel.toggleContactPinned(summary)
    }
}
