/*
 * Reacts to a management control event by matching prefixes of its type. Version policy events
 * trigger an update check, and diagnostic control events refresh server control. User and
 * permission events restore auth, rebind the PTT and SOS sessions, and refresh AI capabilities.
 * Every event ends with talkgroups and contacts reloaded.
 */
package com.mellenor.realtimeptt

import android.util.Log

import kotlinx.coroutines.flow.update

internal suspend fun PTTAppViewModel.reconcileManagementControlEvent(eventType: String) {
    if (eventType.startsWith("app.version_policy.")) {
        checkAppUpdate()
    }
    if (eventType.startsWith("device_diagnostic_control.")) {
        deviceDiagnostics.refreshServerControl("management_event")
    }
    if (
        eventType.startsWith("user.") ||
        eventType.startsWith("feature.permission.")
    ) {
        if (eventType.startsWith("feature.permission.")) {
            // Permission changes reset locationConfigLoaded before the auth restore and location
            // restart below.
            locationConfigLoaded = false
        }
        // Only a non-null, authenticated restored state is applied. A null or unauthenticated
        // result leaves the UI state and sessions unchanged. A failure is only logged.
        runCatching { authRepository.restore() }
            .onSuccess { state ->
                state?.takeIf { it.authenticated }?.let { next ->
                    mutableUiState.update { it.copy(auth = next) }
                    pttRuntime.bindSession(next)
                    emergencySosRuntime.bindSession(next)
                    restartLocationReporting("feature_refresh")
                }
            }
            .onFailure { error ->
                Log.w("PTTAppViewModel", "Failed to refresh auth after management event: ${error.message}")
            }
    } else {
        // Other management events only need the rosters reloaded.
        loadTalkgroups()
        loadContacts()
        return
    }
    // This is reached only for user. and feature.permission. events, including when the auth
    // restore failed.
    refreshAiCapabilities("management_event")
    loadTalkgroups()
    loadContacts()
}
