/*
 * Builds the PTTAppViewModel from an AndroidAppGraph. Each repository, runtime and device service
 * the view model needs is passed from the graph to its constructor, so every instance created here
 * shares the graph's objects.
 */
package com.mellenor.realtimeptt

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class PTTAppViewModelFactory(
    private val graph: AndroidAppGraph,
) : ViewModelProvider.Factory {
    /**
     * modelClass is never checked, so callers must request PTTAppViewModel. Because T is erased, a
     * wrong request fails with a ClassCastException where the result is used, not inside create.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Each call constructs a new view model. The ViewModelProvider calling this factory
        // decides when to call create again.
        return PTTAppViewModel(
            appContext = graph.appContext,
            authRepository = graph.authRepository,
            userPreferencesRepository = graph.userPreferencesRepository,
            sessionStore = graph.sessionStore,
            talkgroupRepository = graph.talkgroupRepository,
            contactRepository = graph.contactRepository,
            messagingRepository = graph.messagingRepository,
            voiceCallRepository = graph.voiceCallRepository,
            voiceCallRuntime = graph.voiceCallRuntime,
            voiceCallAlertController = graph.voiceCallAlertController,
            aiRepository = graph.aiRepository,
            aiRealtimeRuntime = graph.aiRealtimeRuntime,
            pttRuntime = graph.pttRuntime,
            emergencySosRuntime = graph.emergencySosRuntime,
            locationProvider = graph.locationProvider,
            phoneCallInterruptionMonitor = graph.phoneCallInterruptionMonitor,
            nativeMediaDiagnosticsRunner = graph.nativeMediaDiagnosticsRunner,
            appUpdateManager = graph.appUpdateManager,
            deviceDiagnostics = graph.deviceDiagnostics,
            deviceCapabilityProfile = graph.deviceCapabilityProfile,
            terminalProductProfile = graph.terminalProductProfile,
        ) as T
    }
}
