/*
 * Suspends for the next queued playout frame and returns null instead of throwing once the channel
 * is closed.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttAudioFrameDto

internal suspend fun ExplicitNativePTTMediaRuntime.receivePlayoutFrame(): PttAudioFrameDto? =
        playoutFrameChannel.receiveCatching().getOrNull()
