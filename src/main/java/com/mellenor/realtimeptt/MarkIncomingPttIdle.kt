package com.mellenor.realtimeptt

/**
 * Clears the media notice together with the idle state, so an earlier failure message does not linger.
 */
internal suspend fun PTTControlRuntime.markIncomingPttIdle() {
    updateTerminalState { state ->
        state.copy(
            listenerStatus = "idle",
            mediaNotice = "",
        )
    }
}
