/*
 * Holds one SOS capture's recorder, Opus encoder, effects and job, plus mutable counters for the
 * next sequence and PCM frame.
 */
package com.mellenor.realtimeptt

import android.media.AudioRecord
import kotlinx.coroutines.Job

internal data class EmergencyCaptureSession(
    val sosId: String,
    val channelId: String,
    val recorder: AudioRecord,
    val encoder: NativeOpusFrameEncoder,
    val effects: NativeCaptureAudioEffects,
    var job: Job = Job(),
    var nextSequence: Long = 0,
    var nextPcmFrameIndex: Long = 0
)
