package com.mellenor.realtimeptt

import androidx.compose.runtime.MutableState

/** Keeps the last hardware event and passes it to PTTAppViewModel. */
class HardwareEventHandler(
    private val viewModel: PTTAppViewModel,
    private val lastHardwareEvent: MutableState<PTTHardwareIntentEvent?>
) {
    fun handle(event: PTTHardwareIntentEvent) {
        lastHardwareEvent.value = event
        viewModel.handleHardwareEvent(event)
    }
}
