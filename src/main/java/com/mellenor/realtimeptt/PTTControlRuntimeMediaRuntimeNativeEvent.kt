package com.mellenor.realtimeptt

/**
 * Every native media worker event goes straight to handleNativeMediaWorkerEvent, unfiltered.
 */
internal fun PTTControlRuntime.mediaRuntimeNativeEvent(event: NativeMediaWorkerEvent) {
    handleNativeMediaWorkerEvent(event)
}
