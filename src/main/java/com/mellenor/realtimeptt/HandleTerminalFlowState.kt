/*
 * Forwards a terminal flow state to applyTerminalState, tagged with source "terminal_flow".
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState

internal fun PTTAppViewModel.handleTerminalFlowState(state: PTTTerminalState) {
    applyTerminalState(state, "terminal_flow")
}
