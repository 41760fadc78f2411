package com.mellenor.realtimeptt

import kotlinx.coroutines.launch

/**
 * Every native media worker event goes to handleNativeMediaWorkerEvent on the control scope, unfiltered.
 */
internal fun PTTControlRuntime.onNativeMediaWorkerEvent(event: NativeMediaWorkerEvent) {
    scope.launch { handleNativeMediaWorkerEvent(event) }
}
