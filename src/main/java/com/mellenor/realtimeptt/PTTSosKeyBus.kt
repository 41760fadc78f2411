package com.mellenor.realtimeptt

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object PTTSosKeyBus {
    /**
     * With no replay, late collectors miss earlier events. Up to four events buffer for slow
     * collectors.
     */
    private val mutableEvents = MutableSharedFlow<PTTSosIntentEvent>(
        replay = 0,
        extraBufferCapacity = 4,
    )

    val events: SharedFlow<PTTSosIntentEvent> = mutableEvents.asSharedFlow()

    fun dispatch(event: PTTSosIntentEvent) {
        // When the buffer is full, tryEmit drops the event and its false result is ignored.
        mutableEvents.tryEmit(event)
    }
}
