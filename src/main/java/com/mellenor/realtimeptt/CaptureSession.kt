/*
 * Holds the state of one audio capture run: the recorder and encoding parts it uses, sequence
 * counters, send and pre-roll flags, and a queue of buffered pre-roll packets, which the two
 * helpers here touch only under preRollLock.
 */
package com.mellenor.realtimeptt

import android.media.AudioRecord
import kotlinx.coroutines.Job

/**
 * preRollCaptureEnabled defaults to !sendEnabled, so passing sendEnabled = false turns pre-roll
 * capture on, while the default true leaves it off.
 */
internal data class CaptureSession(
    @Volatile var channelId: String,
    @Volatile var attempt: PttAttemptTrace?,
    val recorder: AudioRecord,
    val codec: NativePTTCaptureCodecSpec,
    val encoder: NativePTTCaptureEncoder,
    val audioEffects: NativeCaptureAudioEffects,
    val audioSource: Int,
    var job: Job = Job(),
    var nextSequence: Long = 0,
    var nextPcmFrameIndex: Long = 0,
    @Volatile var sendEnabled: Boolean = true,
    @Volatile var firstFramePending: Boolean = true,
    @Volatile var preRollCaptureEnabled: Boolean = !sendEnabled,
    @Volatile var closing: Boolean = false,
    val frameBoundaryLock: Any = Any(),
    val preRollLock: Any = Any(),
    val preRollPackets: ArrayDeque<PreRollPacket> = ArrayDeque(),
    var preRollBufferedFrames: Long = 0,
    var preRollDroppedFrames: Long = 0,
    var preRollDroppedFramesReported: Long = 0,
    var lastPreRollDropTelemetryAtElapsedMs: Long = 0,
    var preRollFlushes: Long = 0,
    var lastEnqueuedSequence: Long = -1,
    var lastEnqueuedAtElapsedMs: Long = 0,
    var enqueuedFrameCount: Long = 0,
    @Volatile var micTelemetryLogged: Boolean = false
) {
    fun preRollFrameCount(): Int =
        synchronized(preRollLock) { preRollPackets.size }

    /**
     * Empties only the packet queue; counters such as preRollBufferedFrames keep their values.
     */
    fun clearPreRoll() {
        synchronized(preRollLock) {
            preRollPackets.clear()
        }
    }
}
