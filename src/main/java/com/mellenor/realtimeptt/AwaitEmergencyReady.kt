package com.mellenor.realtimeptt

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until ready completes; rethrows the failure if it was completed exceptionally.
 */
internal suspend fun awaitEmergencyReady(ready: CompletableDeferred<Unit>) {
  ready.await()
}
