package com.mellenor.realtimeptt

import androidx.compose.runtime.MutableState

/** Хранит последнее hardware-событие и передаёт его в PTTAppViewModel. */
class HardwareEventHandler(
    private val viewModel: PTTAppViewModel,
    private val lastHardwareEvent: MutableState<PTTHardwareIntentEvent?>
) {
    fun handle(event: PTTHardwareIntentEvent) {
        lastHardwareEvent.value = event
        viewModel.handleHardwareEvent(event)
    }
}
