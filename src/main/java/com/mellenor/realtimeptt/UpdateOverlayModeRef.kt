/*
 * Callback forwarding each selected PTTOverlayMode unchanged to the view model's
 * updateOverlayMode, adding nothing.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.settings.PTTOverlayMode

class UpdateOverlayModeRef(private val viewModel: PTTAppViewModel) : (PTTOverlayMode) -> Unit {
    override fun invoke(value: PTTOverlayMode) {
        viewModel.updateOverlayMode(value)
    }
}
