/*
 * Holds one channel's playout state: its AudioTrack, codec, per-stream states keyed by string,
 * running counters and an optional keepalive Job.
 */
package com.mellenor.realtimeptt

import android.media.AudioTrack
import kotlinx.coroutines.Job

/**
 * copy() is shallow, so copies share the same mutable set and map.
 */
internal data class PlayoutSession(
    val channelId: String,
    val audioTrack: AudioTrack,
    val codec: NativePTTPlayoutCodecSpec,
    val firstRemoteFrameKeys: MutableSet<String> = mutableSetOf(),
    val streamStates: MutableMap<String, PlayoutStreamState> = mutableMapOf(),
    var nextPlayoutFrameIndex: Long = 0L,
    var trebleLowPassSample: Float = 0f,
    var lastRealPlayoutWriteAtMs: Long = 0L,
    var idleKeepaliveJob: Job? = null,
    val howlGuardState: NativeHowlGuardState = NativeHowlGuardState()
)
