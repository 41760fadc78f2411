package com.mellenor.realtimeptt

/**
 * Every network generation event goes straight to onNetworkGenerationChanged, unfiltered.
 */
internal fun PTTControlRuntime.networkMonitorGenerationChanged(event: AndroidNetworkGenerationEvent) {
    onNetworkGenerationChanged(event)
}
