/*
 * Runs one of three media self-tests on a background dispatcher and turns the result into a
 * NativeMediaProbeOutcome with a readable detail string. The capture and playout probes each build
 * a 48 kHz mono PCM16 audio object through AndroidAudioCompat. They time its build, its start and
 * its first read or write, then stop and release it in a finally block. The Opus probe encodes
 * synthetic frames with codecs chosen from the injected DeviceCapabilityProfile and decodes each
 * packet at once. Any failure is thrown as an exception, which run turns into a failed outcome
 * carrying the exception message.
 */
package com.mellenor.realtimeptt

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

import java.util.concurrent.TimeUnit

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeMediaDiagnosticsRunner(
    context: Context,
    private val deviceCapabilityProfile: DeviceCapabilityProfile = DeviceCapabilityProfileResolver.resolve()
) {
    /**
     * The application context is kept so the runner does not hold on to whatever shorter-lived
     * context was passed in.
     */
    private val appContext = context.applicationContext
    /**
     * Used only for the active-recording summary, which needs API 24 or later.
     */
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    companion object {
        private const val TAG = "NativeMediaProbe"
    }

    /**
     * Runs on Dispatchers.Default because the audio reads and writes block. Every Throwable is
     * caught and reported as success=false, including the check failures inside the probes. On
     * success the elapsed time is appended to the detail, e.g. "...bytes=1920. (35 ms)".
     */
    suspend fun run(stage: NativeMediaProbeStage): NativeMediaProbeOutcome =
        withContext(Dispatchers.Default) {
            Log.i(TAG, "Running probe stage=$stage")
            val startedAt = System.nanoTime()
            try {
                val detail = when (stage) {
                    NativeMediaProbeStage.EXPLICIT_AUDIO_CAPTURE -> runExplicitAudioCaptureProbe()
                    NativeMediaProbeStage.EXPLICIT_AUDIO_PLAYOUT -> runExplicitAudioPlayoutProbe()
                    NativeMediaProbeStage.OPUS_CODEC_ROUNDTRIP -> runOpusCodecRoundTripProbe()
                }
                val elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)
                NativeMediaProbeOutcome(stage, true, "$detail ($elapsedMs ms)")
            } catch (t: Throwable) {
                Log.e(TAG, "Probe stage=$stage failed", t)
                // Falls back to the exception class's simple name when there is no message, so the
                // outcome always has some text.
                NativeMediaProbeOutcome(stage, false, t.message ?: t::class.java.simpleName)
            }
        }

    /**
     * Fails at once without RECORD_AUDIO. Otherwise it builds a voice-communication recorder,
     * starts it and waits for the first read that returns data.
     */
    private fun runExplicitAudioCaptureProbe(): String {
        val hasRecordAudio =
            ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        check(hasRecordAudio) { "RECORD_AUDIO permission is not granted" }

        val sampleRateHz = 48_000
        val minBufferSizeBytes =
            AudioRecord.getMinBufferSize(
                sampleRateHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
        check(minBufferSizeBytes > 0) {
            "AudioRecord minimum buffer is invalid: $minBufferSizeBytes"
        }
        // Uses at least 80 ms of mono PCM16 even when the platform minimum is smaller: at 48,000
        // Hz and two bytes per sample that is 7,680 bytes.
        val bufferSizeBytes = max(minBufferSizeBytes, sampleRateHz * BYTES_PER_PCM16_SAMPLE * 80 / 1000)
        // Snapshot of the active recordings taken before this recorder exists, so the messages can
        // show what was already capturing.
        val before = recordingConfigSummary()
        val buildStartedAt = SystemClock.elapsedRealtimeNanos()
        // The lint suppression relies on the permission check at the top of this method.
        @SuppressLint("MissingPermission")
        val audioRecord =
            AndroidAudioCompat.createVoiceCommunicationRecord(
                sampleRateHz = sampleRateHz,
                channelMask = AudioFormat.CHANNEL_IN_MONO,
                encoding = AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeBytes = bufferSizeBytes
            )
        val buildElapsedMs = elapsedMsSince(buildStartedAt)

        try {
            check(audioRecord.state == AudioRecord.STATE_INITIALIZED) {
                "AudioRecord is not initialized"
            }
            val startStartedAt = SystemClock.elapsedRealtimeNanos()
            audioRecord.startRecording()
            val startElapsedMs = elapsedMsSince(startStartedAt)
            // startRecording can return without throwing yet leave the recorder stopped, so the
            // state is checked and both recording summaries go into the failure message.
            check(audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                "AudioRecord did not enter RECORDING state; before=$before, afterStart=${recordingConfigSummary()}"
            }

            // One 20 ms read: 48,000 × 2 × 20 / 1000 = 1,920 bytes at two bytes per sample.
            val readBuffer = ByteArray(sampleRateHz * BYTES_PER_PCM16_SAMPLE * 20 / 1000)
            val firstReadStartedAt = SystemClock.elapsedRealtimeNanos()
            var totalBytesRead = 0
            var readAttempts = 0
            // The first reads may return no data yet, so retry a few times.
            while (totalBytesRead == 0 && readAttempts < MAX_AUDIO_READ_ATTEMPTS) {
                val read = AndroidAudioCompat.readBlocking(
                    recorder = audioRecord,
                    buffer = readBuffer,
                    offset = 0,
                    size = readBuffer.size
                )
                // A negative return is an AudioRecord error code and aborts the probe. A zero
                // return just leads to another attempt, up to MAX_AUDIO_READ_ATTEMPTS.
                check(read >= 0) { "AudioRecord read failed: $read" }
                // Assigned, not summed: the loop ends at the first read that returns data, so this
                // holds that one read's size.
                totalBytesRead = read
                readAttempts++
            }
            val firstReadElapsedMs = elapsedMsSince(firstReadStartedAt)
            check(totalBytesRead > 0) {
                "AudioRecord produced no PCM after $readAttempts reads"
            }

            return buildString {
                append("Explicit AudioRecord capture completed: ")
                append("source=VOICE_COMMUNICATION, ")
                append("sampleRate=${sampleRateHz}Hz, ")
                append("mono PCM16, ")
                append("buffer=${bufferSizeBytes}B, ")
                append("build=${buildElapsedMs}ms, ")
                append("start=${startElapsedMs}ms, ")
                append("firstRead=${firstReadElapsedMs}ms, ")
                append("bytes=$totalBytesRead, ")
                append("attempts=$readAttempts, ")
                append("before=$before, afterStart=${recordingConfigSummary()}.")
            }
        } finally {
            // stop is only called while recording. runCatching keeps a failing stop from skipping
            // release, which frees the recorder.
            runCatching {
                if (audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop()
                }
            }
            audioRecord.release()
        }
    }

    /**
     * Needs no permission. It builds a low-latency media/speech track, starts it and writes one 20
     * ms buffer of silence, since a new ByteArray is all zeros.
     */
    private fun runExplicitAudioPlayoutProbe(): String {
        val sampleRateHz = 48_000
        val minBufferSizeBytes =
            AudioTrack.getMinBufferSize(
                sampleRateHz,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
        check(minBufferSizeBytes > 0) {
            "AudioTrack minimum buffer is invalid: $minBufferSizeBytes"
        }
        // Same 80 ms floor as the capture probe.
        val bufferSizeBytes = max(minBufferSizeBytes, sampleRateHz * BYTES_PER_PCM16_SAMPLE * 80 / 1000)
        val buildStartedAt = SystemClock.elapsedRealtimeNanos()
        val audioTrack =
            AndroidAudioCompat.createStreamingTrack(
                sampleRateHz = sampleRateHz,
                channelMask = AudioFormat.CHANNEL_OUT_MONO,
                encoding = AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeBytes = bufferSizeBytes,
                usage = AudioAttributes.USAGE_MEDIA,
                contentType = AudioAttributes.CONTENT_TYPE_SPEECH,
                lowLatency = true
            )
        val buildElapsedMs = elapsedMsSince(buildStartedAt)

        try {
            check(audioTrack.state == AudioTrack.STATE_INITIALIZED) {
                "AudioTrack is not initialized"
            }
            val playStartedAt = SystemClock.elapsedRealtimeNanos()
            audioTrack.play()
            val playElapsedMs = elapsedMsSince(playStartedAt)
            val pcm = ByteArray(sampleRateHz * BYTES_PER_PCM16_SAMPLE * 20 / 1000)
            val firstWriteStartedAt = SystemClock.elapsedRealtimeNanos()
            val written =
                AndroidAudioCompat.writeBlocking(
                    track = audioTrack,
                    buffer = pcm,
                    offset = 0,
                    size = pcm.size
                )
            val firstWriteElapsedMs = elapsedMsSince(firstWriteStartedAt)
            // A negative value is a write error code. A zero or short write still counts as
            // success here, and the returned count is what gets reported.
            check(written >= 0) { "AudioTrack write failed: $written" }

            return buildString {
                append("Explicit AudioTrack playout completed: ")
                append("usage=MEDIA, ")
                append("content=SPEECH, ")
                append("sampleRate=${sampleRateHz}Hz, ")
                append("mono PCM16, ")
                append("buffer=${bufferSizeBytes}B, ")
                append("build=${buildElapsedMs}ms, ")
                append("play=${playElapsedMs}ms, ")
                append("firstWrite=${firstWriteElapsedMs}ms, ")
                append("bytes=$written.")
            }
        } finally {
            // Same cleanup pattern as the capture probe, so release still runs if stop throws.
            runCatching {
                if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop()
                }
            }
            audioTrack.release()
        }
    }

    /**
     * Each frame is filled by fillProbePcm from its index and encoded. Every packet the encoder
     * returns is decoded straight away, so both directions are exercised with the profile's
     * settings.
     */
    private fun runOpusCodecRoundTripProbe(): String {
        val codecConfig = deviceCapabilityProfile.opusCodecConfig

        val encoder =
            NativeOpusCodec.createEncoder(
                config = codecConfig,
                useNativeBridge = deviceCapabilityProfile.useNativeOpusBridge
            )
        val decoder =
            NativeOpusCodec.createDecoder(
                useNativeBridge = deviceCapabilityProfile.useNativeOpusBridge
            )
        // encode returns a collection per frame, so this counts packets; the result reports that
        // count as frames.
        val encodedPacketSizes = mutableListOf<Int>()
        var decodedPcmBytes = 0

        try {
            repeat(OPUS_PROBE_FRAMES) { frameIndex ->
                val pcm = ByteArray(NativeOpusCodec.PCM_FRAME_BYTES)
                fillProbePcm(pcm, frameIndex)
                // Presentation time in microseconds derived from the frame index; with a 20 ms
                // frame duration, frame 3 maps to 60,000 µs.
                val timestampUs = frameIndex * NativeOpusCodec.FRAME_DURATION_MS * 1000L
                encoder.encode(pcm, pcm.size, timestampUs).forEach { packet ->
                    encodedPacketSizes += packet.size
                    val decodedFrames = decoder.decode(packet, timestampUs)
                    decodedPcmBytes += decodedFrames.sumOf { it.size }
                }
            }
            // Both checks include the capability summary, so a failure shows which codec path and
            // config were in use.
            check(encodedPacketSizes.isNotEmpty()) {
                "Opus encoder produced no packets; ${NativeOpusCodec.capabilitySummary(codecConfig, deviceCapabilityProfile.useNativeOpusBridge)}"
            }
            check(decodedPcmBytes > 0) {
                "Opus decoder produced no PCM; ${NativeOpusCodec.capabilitySummary(codecConfig, deviceCapabilityProfile.useNativeOpusBridge)}, packets=${encodedPacketSizes.joinToString(",")}"
            }
            val averagePacketBytes = encodedPacketSizes.average()
            return "Opus codec roundtrip completed: " +
                "${NativeOpusCodec.capabilitySummary(codecConfig, deviceCapabilityProfile.useNativeOpusBridge)}, " +
                "frames=${encodedPacketSizes.size}, " +
                "avgPacket=${"%.1f".format(averagePacketBytes)}B, " +
                "decoded=${decodedPcmBytes}B."
        } finally {
            // Released in reverse order of creation, even when a check throws.
            decoder.release()
            encoder.release()
        }
    }

    /**
     * activeRecordingConfigurations exists only from API 24 (N), so older devices get a fixed
     * marker naming the SDK level.
     */
    private fun recordingConfigSummary(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return "activeRecordings=unsupported(sdk=${Build.VERSION.SDK_INT})"
        }
        return recordingConfigSummaryApi24()
    }

    /**
     * Lists each active recording's source by name and number, adding the silenced flag on API 29
     * (Q) and later, where isClientSilenced exists. Any exception from AudioManager becomes an
     * "unknown" marker instead of failing the probe.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun recordingConfigSummaryApi24(): String =
        runCatching {
            val configs = audioManager.activeRecordingConfigurations
            if (configs.isEmpty()) {
                "activeRecordings=0"
            } else {
                configs.joinToString(
                    separator = ";",
                    prefix = "activeRecordings=${configs.size}[",
                    postfix = "]"
                ) { config ->
                    val silencedPart =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ",silenced=${config.isClientSilenced}"
                        } else {
                            ""
                        }
                    "source=${audioSourceName(config.clientAudioSource)}(${config.clientAudioSource})$silencedPart"
                }
            }
        }.getOrElse { throwable ->
            "activeRecordings=unknown(${throwable.message ?: throwable::class.java.simpleName})"
        }
}
