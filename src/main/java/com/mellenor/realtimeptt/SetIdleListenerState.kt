/*
 * Marks the listener idle and clears any media notice in one state update.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.setIdleListenerState() {
    updateTerminalState { it.copy(listenerStatus = "idle", mediaNotice = "") }
}
