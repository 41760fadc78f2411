/*
 * Callback that passes the chosen ContactNameDisplayMode straight to the view model's
 * updateContactNameDisplayMode, with no logic of its own.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode

class UpdateContactNameDisplayModeRef(private val viewModel: PTTAppViewModel) : (ContactNameDisplayMode) -> Unit {
    override fun invoke(value: ContactNameDisplayMode) {
        viewModel.updateContactNameDisplayMode(value)
    }
}
