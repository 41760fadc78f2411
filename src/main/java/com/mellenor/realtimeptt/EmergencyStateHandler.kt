/*
 * Applies an emergency SOS state to the runtime service, storing it and feeding the diagnostics
 * business-critical flag. An active state switches indicators, notification and foreground mode to
 * emergency, and an inactive one restores them from the last terminal state.
 */
package com.mellenor.realtimeptt

class EmergencyStateHandler(
    private val service: PTTRuntimeService,
    private val graph: AndroidAppGraph
) {
    operator fun invoke(state: EmergencySosState) {
        // Read before it is overwritten so the inbound check below can see a transition from
        // inactive to active.
        val previous = service.lastEmergencyState
        service.lastEmergencyState = state
        graph.deviceDiagnostics.setBusinessCriticalActivity(
            service.lastTerminalState.hasDiagnosticBusinessCriticalActivity(state.active)
        )
        if (state.active) {
            service.indicatorController.apply(TerminalIndicatorMode.EMERGENCY)
            service.applyForegroundMode(
                if (state.outbound) RuntimeForegroundMode.TALKING else RuntimeForegroundMode.LISTENING,
                service.getString(R.string.notification_emergency_sos)
            )
            service.updateEmergencyNotification()
            // Presents only on the first active inbound update, so repeated active states do not
            // present it again.
            if (state.inbound && !previous.active) {
                service.presentEmergencyToUser()
            }
        } else {
            service.indicatorController.apply(service.lastTerminalState)
            service.updateNotification(service.lastTerminalState)
            service.syncForegroundMode(service.lastTerminalState)
        }
    }
}
