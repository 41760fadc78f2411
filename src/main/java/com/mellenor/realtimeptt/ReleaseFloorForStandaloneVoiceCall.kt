/*
 * Releases the PTT floor on the given channel without throwing; cancellation is dropped silently
 * and any other failure is only logged.
 */
package com.mellenor.realtimeptt

import android.util.Log

import java.util.concurrent.CancellationException

internal suspend fun PTTControlRuntime.releaseFloorForStandaloneVoiceCall(floorReleaseChannelId: String) {
    runCatching {
        releasePttFloor(floorReleaseChannelId)
    }.onFailure { error ->
        if (error is CancellationException) return@onFailure
        Log.w("PTTControlRuntime", "Failed to release PTT floor for standalone voice call channelId=$floorReleaseChannelId: ${error.message}")
    }
}
