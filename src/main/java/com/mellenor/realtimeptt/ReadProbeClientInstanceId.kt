package com.mellenor.realtimeptt

/**
 * Reads the client instance id for the runtime network probe from the session store.
 */
internal suspend fun PTTControlRuntime.readProbeClientInstanceId(): String {
    // Suspends until the session store returns the id; the probe keeps no copy of its own.
    return sessionStore.readClientInstanceId()
}
