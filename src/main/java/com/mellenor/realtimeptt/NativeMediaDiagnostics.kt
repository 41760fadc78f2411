/*
 * Helpers for audio diagnostics: readable names for MediaRecorder audio sources, elapsed
 * milliseconds on the elapsed-realtime clock, and a synthetic PCM16 probe signal.
 */
package com.mellenor.realtimeptt

import android.media.MediaRecorder
import android.os.SystemClock
import java.util.concurrent.TimeUnit

internal fun audioSourceName(source: Int): String =
    when (source) {
        MediaRecorder.AudioSource.DEFAULT -> "DEFAULT"
        MediaRecorder.AudioSource.MIC -> "MIC"
        MediaRecorder.AudioSource.VOICE_UPLINK -> "VOICE_UPLINK"
        MediaRecorder.AudioSource.VOICE_DOWNLINK -> "VOICE_DOWNLINK"
        MediaRecorder.AudioSource.VOICE_CALL -> "VOICE_CALL"
        MediaRecorder.AudioSource.CAMCORDER -> "CAMCORDER"
        MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
        MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
        MediaRecorder.AudioSource.REMOTE_SUBMIX -> "REMOTE_SUBMIX"
        MediaRecorder.AudioSource.UNPROCESSED -> "UNPROCESSED"
        else -> "SOURCE_$source"
    }

internal fun elapsedMsSince(startedAtNanos: Long): Long =
    TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos() - startedAtNanos)

// Fills the buffer with a little-endian PCM16 sawtooth that shifts with each frame.
internal fun fillProbePcm(buffer: ByteArray, frameIndex: Int) {
    var index = 0
    var sampleIndex = 0
    while (index + 1 < buffer.size) {
        // Samples stay in -12288..12032, and since 97 mod 96 is 1, each frame shifts the ramp by
        // one sample. Frame 0, sample 0 gives -12288, written as bytes 0x00 then 0xD0; an odd
        // trailing byte is left unchanged.
        val value = ((sampleIndex + frameIndex * 97) % 96 - 48) * 256
        buffer[index] = (value and 0xFF).toByte()
        buffer[index + 1] = ((value ushr 8) and 0xFF).toByte()
        sampleIndex++
        index += 2
    }
}

internal const val MAX_AUDIO_READ_ATTEMPTS = 4
internal const val OPUS_PROBE_FRAMES = 8
internal const val BYTES_PER_PCM16_SAMPLE = 2
