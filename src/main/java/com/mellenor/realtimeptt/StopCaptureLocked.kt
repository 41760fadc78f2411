package com.mellenor.realtimeptt

import kotlinx.coroutines.sync.withLock

/**
 * Runs stopCaptureLocked only while holding captureMutex, serialised with other holders.
 */
internal suspend fun EmergencySosRuntime.stopCaptureUnderLock() {
    captureMutex.withLock { stopCaptureLocked() }
}
