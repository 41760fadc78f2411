/*
 * An in-process bus for PTT hardware events with no replay. tryEmit never suspends, so events are
 * lost when there are no subscribers or when eight are already buffered.
 */
package com.mellenor.realtimeptt

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object PTTHardwareKeyBus {
    private val mutableEvents = MutableSharedFlow<PTTHardwareIntentEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<PTTHardwareIntentEvent> = mutableEvents.asSharedFlow()

    fun dispatch(event: PTTHardwareIntentEvent) {
        mutableEvents.tryEmit(event)
    }
}
