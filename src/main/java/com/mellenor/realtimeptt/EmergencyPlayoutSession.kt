/*
 * Bundles one channel's AudioTrack and decoder with mutable per-session filter and notice state.
 */
package com.mellenor.realtimeptt

import android.media.AudioTrack

internal data class EmergencyPlayoutSession(
    val channelId: String,
    val audioTrack: AudioTrack,
    val decoder: NativeOpusFrameDecoder,
    var trebleLowPassSample: Float = 0f,
    var noticeEmitted: Boolean = false,
)
