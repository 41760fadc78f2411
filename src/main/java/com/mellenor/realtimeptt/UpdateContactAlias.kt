/*
 * Two-argument callback that passes the contact summary and the new alias string, in that order,
 * to updateContactAlias on the view model.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.contacts.ContactSummary

internal class UpdateContactAlias(
    private val viewModel: PTTAppViewModel,
) : (ContactSummary, String) -> Unit {
    override fun invoke(summary: ContactSummary, alias: String) {
        viewModel.updateContactAlias(summary, alias)
    }
}
