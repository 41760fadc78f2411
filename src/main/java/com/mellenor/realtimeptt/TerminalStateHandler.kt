/*
 * Stores a new push-to-talk terminal state on the runtime service and drives diagnostics,
 * indicators, the direct-call cue, notification, locks and foreground mode from it.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState

class TerminalStateHandler(
    private val service: PTTRuntimeService,
    private val graph: AndroidAppGraph
) {
    operator fun invoke(state: PTTTerminalState) {
        service.lastTerminalState = state
        graph.deviceDiagnostics.setBusinessCriticalActivity(
            state.hasDiagnosticBusinessCriticalActivity(service.lastEmergencyState.active)
        )
        // An active emergency keeps the emergency indicator, so terminal updates do not override
        // it.
        if (service.lastEmergencyState.active) {
            service.indicatorController.apply(TerminalIndicatorMode.EMERGENCY)
        } else {
            service.indicatorController.apply(state)
        }
        service.presentIncomingDirectCallCue(state)
        service.updateNotification(state)
        service.syncRuntimeLocks(state)
        service.syncForegroundMode(state)
    }
}
