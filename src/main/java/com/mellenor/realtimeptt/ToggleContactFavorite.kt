/*
 * Callback that takes a ContactSummary and passes it unchanged to toggleContactFavorite; the
 * wrapper holds no state of its own.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.contacts.ContactSummary

internal class ToggleContactFavorite(
    private val viewModel: PTTAppViewModel,
) : (ContactSummary) -> Unit {
    override fun invoke(summary: ContactSummary) {
        viewModel.toggleContactFavorite(summary)
    }
}
