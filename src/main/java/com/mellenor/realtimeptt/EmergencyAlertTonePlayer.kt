/*
 * Synthesizes a fixed beep pattern as 16-bit mono PCM at 48 kHz and plays it once through a
 * streaming alarm-usage AudioTrack on an IO coroutine. Each play call renders the PCM first, then
 * under lock cancels the previous job and releases its track before launching a new one. The
 * coroutine creates the track, publishes it as activeTrack, writes the whole buffer, waits a grace
 * period and releases it. playJob and activeTrack are changed only while holding lock.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class EmergencyAlertTonePlayer(context: Context) {
    /**
     * One segment of the pattern; frequencyHz is read only when on is true.
     */
    private data class ToneStep(
        val on: Boolean,
        val durationMs: Int,
        val frequencyHz: Double = 0.0
    )

    /**
     * SupervisorJob keeps one failed playback job from cancelling the scope, so later alerts can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private var playJob: Job? = null
    private var activeTrack: AudioTrack? = null

    fun playInboundSosAlert() {
        // Rendering the 119,040 samples happens before taking lock, so stop() is not held up by
        // synthesis.
        val pcm = buildSosAlertPcm()
        synchronized(lock) {
            // A new alert replaces any earlier one still playing or still being set up.
            stopLocked()
            playJob = scope.launch {
                // A track that cannot be created is logged and ends the job before activeTrack is
                // touched.
                val track = runCatching { buildStreamingTrack() }
                    .getOrElse { error ->
                        Log.w("EmergencyAlertTone", "Failed to create emergency alert track: ${error.message}")
                        return@launch
                    }
                // Published under the lock so stop() can release the track while the write is in
                // progress. A job that a new alert or stop() cancelled meanwhile releases its track
                // unplayed.
                synchronized(lock) {
                    if (!isActive) {
                        releaseTrack(track)
                        return@launch
                    }
                    activeTrack = track
                }
                runCatching {
                    AndroidAudioCompat.setVolume(track, ALERT_VOLUME)
                    track.play()
                    val written = AndroidAudioCompat.writeBlocking(
                        track,
                        pcm,
                        0,
                        pcm.size
                    )
                    // A negative return is an error code; it is only logged, and the job still
                    // waits and releases the track.
                    if (written < 0) {
                        Log.w("EmergencyAlertTone", "Emergency alert AudioTrack write failed code=$written")
                    }
                    Log.i("EmergencyAlertTone", "Started inbound emergency alert tone durationMs=$ALERT_DURATION_MS")
                }.onFailure { error ->
                    Log.w("EmergencyAlertTone", "Failed to play emergency alert tone: ${error.message}")
                }
                // Lets data still buffered in the track play out after the write returns; if the
                // job is cancelled here, the release below is skipped because stopLocked has
                // already released the track.
                delay(RELEASE_GRACE_MS)
                synchronized(lock) {
                    // The identity check leaves a track published by another job in place.
                    if (activeTrack === track) activeTrack = null
                }
                releaseTrack(track)
            }
        }
    }

    fun stop() {
        synchronized(lock) { stopLocked() }
    }

    private fun stopLocked() {
        playJob?.cancel()
        playJob = null
        // This can release a track whose write is still running; the coroutine's runCatching
        // absorbs any exception that write then throws.
        activeTrack?.let { releaseTrack(it) }
        activeTrack = null
    }

    private fun buildStreamingTrack(): AudioTrack {
        val minBuffer = AudioTrack.getMinBufferSize(
            SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuffer <= 0) {
            error("Emergency alert AudioTrack minimum buffer is invalid: $minBuffer")
        }
        val track = AndroidAudioCompat.createStreamingTrack(
            sampleRateHz = SAMPLE_RATE_HZ,
            channelMask = AudioFormat.CHANNEL_OUT_MONO,
            encoding = AudioFormat.ENCODING_PCM_16BIT,
            bufferSizeBytes = minBuffer.coerceAtLeast(9_600),
            usage = AudioAttributes.USAGE_ALARM,
            contentType = AudioAttributes.CONTENT_TYPE_SONIFICATION,
            lowLatency = false
        )
        // Releases the native track before throwing so a failed build does not hold it; the caller
        // logs the error.
        if (track.state != AudioTrack.STATE_INITIALIZED) {
            track.release()
            error("Emergency alert AudioTrack is not initialized")
        }
        return track
    }

    private fun releaseTrack(track: AudioTrack) {
        // Separate runCatching blocks let release run even if stop throws, and absorb a second
        // release of a track stopLocked already freed.
        runCatching {
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) track.stop()
        }
        runCatching { track.release() }
    }

    private fun buildSosAlertPcm(): ByteArray {
        val steps = listOf(
            ToneStep(on = true, durationMs = 120, frequencyHz = 2_600.0),
            ToneStep(on = false, durationMs = 80),
            ToneStep(on = true, durationMs = 120, frequencyHz = 2_800.0),
            ToneStep(on = false, durationMs = 80),
            ToneStep(on = true, durationMs = 120, frequencyHz = 2_600.0),
            ToneStep(on = false, durationMs = 180),
            ToneStep(on = true, durationMs = 300, frequencyHz = 3_000.0),
            ToneStep(on = false, durationMs = 90),
            ToneStep(on = true, durationMs = 300, frequencyHz = 3_200.0),
            ToneStep(on = false, durationMs = 90),
            ToneStep(on = true, durationMs = 300, frequencyHz = 3_000.0),
            ToneStep(on = false, durationMs = 180),
            ToneStep(on = true, durationMs = 120, frequencyHz = 2_800.0),
            ToneStep(on = false, durationMs = 80),
            ToneStep(on = true, durationMs = 120, frequencyHz = 2_600.0),
            ToneStep(on = false, durationMs = 80),
            ToneStep(on = true, durationMs = 120, frequencyHz = 2_800.0)
        )
        // Tones total 1,620 ms and gaps 860 ms, so 2,480 ms or 119,040 samples, matching
        // ALERT_DURATION_MS.
        val totalSamples = steps.sumOf { durationSamples(it.durationMs) }
        val samples = ShortArray(totalSamples)
        var offset = 0
        steps.forEach { step ->
            val sampleCount = durationSamples(step.durationMs)
            // The array starts zeroed, so an off step left unfilled is silence.
            if (step.on) {
                fillTone(samples, offset, sampleCount, step.frequencyHz)
            }
            offset += sampleCount
        }
        return samples.toLittleEndianPcm16()
    }

    private fun fillTone(
        samples: ShortArray,
        offset: Int,
        sampleCount: Int,
        frequencyHz: Double
    ) {
        for (index in 0 until sampleCount) {
            val envelope = amplitudeEnvelope(index, sampleCount)
            // Phase comes from the index within the step, so each tone starts at zero phase.
            val angle = 2.0 * PI * frequencyHz * index / SAMPLE_RATE_HZ
            // With sine and envelope both at most 1, the peak stays at 15,500, under
            // Short.MAX_VALUE, so the clamp below does not cut these tones.
            val sample = (sin(angle) * MAX_AMPLITUDE * envelope).toInt()
            samples[offset + index] = sample.coerceIn(
                Short.MIN_VALUE.toInt(),
                Short.MAX_VALUE.toInt()
            ).toShort()
        }
    }

    // Linear ramp up at the start and down at the end of each tone.
    private fun amplitudeEnvelope(index: Int, sampleCount: Int): Double {
        // 8 ms gives 384 samples; capping at half the tone keeps the two ramps from overlapping,
        // e.g. a 120 ms tone of 5,760 samples ramps 384 up and 384 down.
        val fadeSamples = durationSamples(ATTACK_RELEASE_MS).coerceAtMost(sampleCount / 2)
        if (fadeSamples <= 0) return 1.0
        return when {
            index < fadeSamples -> index.toDouble() / fadeSamples
            // The last sample gets 1/fadeSamples rather than zero, e.g. 1/384 at index 5,759 of
            // 5,760.
            index >= sampleCount - fadeSamples -> (sampleCount - index).toDouble() / fadeSamples
            else -> 1.0
        }.coerceIn(0.0, 1.0)
    }

    private fun durationSamples(durationMs: Int): Int {
        // Truncates toward zero, e.g. 120 ms becomes 5,760 samples and 80 ms becomes 3,840.
        return (durationMs * SAMPLE_RATE_HZ / 1_000.0).toInt()
    }

    private companion object {
        const val SAMPLE_RATE_HZ = 48_000
        const val MAX_AMPLITUDE = 15_500.0
        const val ALERT_VOLUME = 0.85f
        const val ATTACK_RELEASE_MS = 8
        const val RELEASE_GRACE_MS = 120L
        /**
         * Used only in the log line; it equals the sum of all step durations.
         */
        const val ALERT_DURATION_MS = 2_480L
    }
}

/**
 * Packs each sample low byte first, e.g. -2 (0xFFFE) becomes bytes 0xFE then 0xFF.
 */
private fun ShortArray.toLittleEndianPcm16(): ByteArray {
    val out = ByteArray(size * 2)
    forEachIndexed { index, sample ->
        val offset = index * 2
        out[offset] = (sample.toInt() and 0xFF).toByte()
        out[offset + 1] = ((sample.toInt() ushr 8) and 0xFF).toByte()
    }
    return out
}
