/*
 * Callback forwarding each selected LocaleMode unchanged to the view model's updateLocaleMode,
 * adding nothing.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.settings.LocaleMode

class UpdateLocaleModeRef(private val viewModel: PTTAppViewModel) : (LocaleMode) -> Unit {
    override fun invoke(value: LocaleMode) {
        viewModel.updateLocaleMode(value)
    }
}
