/*
 * Keeps the emergency socket in step with the auth session.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.auth.AuthSessionState

internal fun EmergencySosRuntime.applySession(session: AuthSessionState?) {
    // An unauthenticated session counts as null, so it disconnects.
    val normalized = session?.takeIf { it.authenticated }
    authSession = normalized
    if (normalized == null) {
        disconnectInternal()
    } else {
        if (webSocket == null) connectEmergency()
    }
}
