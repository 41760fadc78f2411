/*
 * Runs the native push-to-talk audio path in both directions. Capture reads 16-bit mono PCM frames
 * from AudioRecord, applies gain and encodes them, then either hands each packet to
 * audioFrameSender as a base64 PttAudioFrameDto or holds it in a bounded pre-roll buffer until
 * sending is authorized. Playout takes incoming frames through a bounded channel drained by one
 * worker, decodes each stream separately, shapes the PCM and writes it to a streaming AudioTrack.
 * Capture state is guarded by captureMutex, playout state by playoutMutex, and each capture
 * session's per-frame work by its frameBoundaryLock; methods ending in Locked expect the matching
 * mutex to be held already. Capture resources can be precreated for a channel and reused by a
 * later ensurePublisher, and a live session can be parked as hot pre-roll standby and reactivated
 * for the next attempt.
 */
package com.mellenor.realtimeptt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.os.Process
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.mellenor.realtimeptt.core.network.PttAudioFrameDto
import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The capture buffer holds at least this many PCM frames, or the platform minimum if that is
 * larger; for example a 1,920-byte frame with a 1,280-byte minimum gives a 3,840-byte buffer.
 */
private const val CAPTURE_BUFFER_FRAME_MULTIPLIER = 2

/**
 * Minimum gap between pre-roll drop reports in maybeLogPreRollDecision; drops inside the window
 * are still counted and go out together in the next report.
 */
private const val LEADING_PRE_ROLL_DROP_TELEMETRY_INTERVAL_MS = 5_000L

/**
 * Compared against the lowercased codec of incoming frames and against the profile's capture codec
 * when deciding whether to warm up Opus.
 */
private const val PTT_AUDIO_CODEC_OPUS = "opus"

/**
 * Encode timing is logged for frame indexes 0 to 4, then only on every 50th index; frames slower
 * than their duration are logged regardless.
 */
private const val ENCODE_TIMING_LOG_FIRST_FRAMES = 5L

private const val ENCODE_TIMING_LOG_EVERY_FRAMES = 50L

/**
 * Keeps reading until the buffer is full and returns the number of bytes filled. A negative read
 * code is logged and returned as is, dropping the count of any bytes already read; a read of 0
 * returns what was collected so far. For example, with a 1,920-byte buffer, reads of 1,000 and 920
 * return 1,920, while 1,000 followed by 0 returns 1,000.
 */
private fun readFullPcmFrame(recorder: AudioRecord, buffer: ByteArray): Int {
    var offset = 0
    while (offset < buffer.size) {
        val read =
            AndroidAudioCompat.readBlocking(
                recorder,
                buffer,
                offset,
                buffer.size - offset,
            )
        // Callers treat any result of 0 or less as the end of capture, so the error code is passed
        // through unchanged.
        if (read < 0) {
            Log.w(TAG, "AudioRecord read failed code=$read")
            return read
        }
        // A zero-byte read stops the loop here instead of spinning on an empty recorder.
        if (read == 0) {
            return offset
        }
        offset += read
    }
    return offset
}

/**
 * Null and blank both become the empty string, and case and surrounding spaces collapse, so " MIC"
 * and "mic" give the same value.
 */
private fun normalizePttAudioSourceType(sourceType: String?): String {
    return sourceType.orEmpty().trim().lowercase(Locale.ROOT)
}

/**
 * Identifies one remote stream; in processAudioFrame each distinct key gets its own decoder and
 * sequence state. Null fields become empty and the source type is normalized; for example channel
 * "c1", sender "s1", source " Mic", no attempt and burst "b" give "c1|s1|mic||b".
 */
private fun playoutFrameKey(frame: PttAudioFrameDto): String {
    return listOf(
            frame.channelId,
            frame.senderSessionId.orEmpty(),
            normalizePttAudioSourceType(frame.sourceType),
            frame.attemptId.orEmpty(),
            frame.burstId.orEmpty(),
        )
        .joinToString(separator = "|")
}

/**
 * Builds a PCM frame of 16-bit little-endian samples that alternate between +amplitude and
 * -amplitude. A zero amplitude returns all zero bytes. With amplitude 4 the bytes repeat 04 00 FC
 * FF, since -4 as a 16-bit value is 0xFFFC.
 */
private fun createKeepalivePcmFrame(
    sizeBytes: Int,
    amplitude: Short,
): ByteArray {
    val frame = ByteArray(sizeBytes)
    if (amplitude == 0.toShort()) {
        return frame
    }
    var sampleIndex = 0
    var byteIndex = 0
    // Stops before a trailing odd byte, which is left zero.
    while (byteIndex + 1 < sizeBytes) {
        val sample = if (sampleIndex % 2 == 0) amplitude else (-amplitude).toShort()
        frame[byteIndex] = (sample.toInt() and 0xFF).toByte()
        frame[byteIndex + 1] = ((sample.toInt() ushr 8) and 0xFF).toByte()
        sampleIndex += 1
        byteIndex += 2
    }
    return frame
}

// Replaces zero 16-bit little-endian samples with a low alternating signal.
private fun applyComfortNoiseToZeroSamplesInPlace(
    pcm: ByteArray,
    length: Int,
    amplitude: Short,
) {
    // A zero amplitude leaves the frame untouched.
    if (amplitude == 0.toShort()) {
        return
    }
    var sampleIndex = 0
    var byteIndex = 0
    // The sign follows the sample's position and not the count of replaced samples, so zero
    // samples at indexes 0, 1 and 3 become +a, -a and -a.
    while (byteIndex + 1 < length) {
        val sample =
            ((pcm[byteIndex].toInt() and 0xFF) or (pcm[byteIndex + 1].toInt() shl 8))
                .toShort()
        if (sample.toInt() == 0) {
            val noiseSample =
                if (sampleIndex % 2 == 0) amplitude else (-amplitude).toShort()
            pcm[byteIndex] = (noiseSample.toInt() and 0xFF).toByte()
            pcm[byteIndex + 1] = ((noiseSample.toInt() ushr 8) and 0xFF).toByte()
        }
        sampleIndex += 1
        byteIndex += 2
    }
}

/**
 * Returns a playout spec only for mono frames whose codec is Opus (compared case-insensitively) at
 * NativeOpusCodec.SAMPLE_RATE_HZ; every other frame gets null, which handleAudioFrame and
 * processAudioFrame treat as unsupported and drop.
 */
private fun playoutCodecForFrame(
    frame: PttAudioFrameDto,
    profile: DeviceCapabilityProfile,
): NativePTTPlayoutCodecSpec? {
    if (frame.channels != 1) {
        return null
    }
    val codec = frame.codec.lowercase(Locale.ROOT)
    return when {
        codec == PTT_AUDIO_CODEC_OPUS && frame.sampleRateHz == NativeOpusCodec.SAMPLE_RATE_HZ ->
            NativePTTPlayoutCodecs.opus(profile)

        else -> null
    }

}

/**
 * Log label for a MediaRecorder audio source; values not listed here fall back to "SOURCE_"
 * followed by the number.
 */
private fun captureAudioSourceLabel(source: Int): String =
    when (source) {
        MediaRecorder.AudioSource.DEFAULT -> "DEFAULT"
        MediaRecorder.AudioSource.MIC -> "MIC"
        MediaRecorder.AudioSource.CAMCORDER -> "CAMCORDER"
        MediaRecorder.AudioSource.VOICE_RECOGNITION -> "VOICE_RECOGNITION"
        MediaRecorder.AudioSource.VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
        MediaRecorder.AudioSource.REMOTE_SUBMIX -> "REMOTE_SUBMIX"
        MediaRecorder.AudioSource.UNPROCESSED -> "UNPROCESSED"
        MediaRecorder.AudioSource.VOICE_UPLINK -> "VOICE_UPLINK"
        MediaRecorder.AudioSource.VOICE_DOWNLINK -> "VOICE_DOWNLINK"
        MediaRecorder.AudioSource.VOICE_CALL -> "VOICE_CALL"
        else -> "SOURCE_$source"
    }

private const val TAG = "ExplicitNativePTTMedia"
/**
 * When the queue is full, DROP_OLDEST evicts the oldest queued frame to make room, so the newest
 * audio wins.
 */
private const val AUDIO_PLAYOUT_QUEUE_CAPACITY = 256
/**
 * How long the playout worker waits for a frame before reporting the last channel as idle.
 */
private const val PLAYOUT_KEEPALIVE_IDLE_TIMEOUT_MS = 1_500L
/**
 * Upper bound on encoded packets held in the leading pre-roll buffer; beyond this the oldest
 * packet is evicted.
 */
private const val LEADING_PREROLL_MAX_FRAMES = 16
/**
 * Audio level events go out only for frame indexes divisible by this value, which here means even
 * indexes.
 */
private const val AUDIO_LEVEL_EVENT_INTERVAL_FRAMES = 2L

/**
 * Creating an instance starts background work right away: the playout worker, the codec warmup and
 * the capture thread prewarm. audioFrameSender returns whether a frame was accepted, and the
 * calibration provider is read again for every processed frame.
 */
class ExplicitNativePTTMediaRuntime(
    context: Context,
    private val audioFrameSender: (PttAudioFrameDto) -> Boolean,
    private val telemetryReporter: PTTTelemetryReporter,
    internal val deviceCapabilityProfile: DeviceCapabilityProfile = DeviceCapabilityProfileResolver.resolve(),
    private val audioCalibrationSettingsProvider: () -> PTTAudioCalibrationSettings = {
        PTTAudioCalibrationSettings()
    },
    private val workerEventSink: (NativeMediaWorkerEvent) -> Unit = { },
) {
    private val appContext = context.applicationContext
    private val audioManager =
        appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // SupervisorJob keeps one failing child, such as a capture loop that throws, from cancelling
    // the playout worker and the other coroutines in this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // A single daemon thread runs every capture loop one at a time and keeps the blocking
    // AudioRecord reads off the shared IO pool; the audio priority set on it in prewarm and in
    // runCaptureLoop stays with this thread.
    private val captureDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "ExplicitNativePTT-Capture-${deviceCapabilityProfile.id}").apply {
                isDaemon = true
            }
        }.asCoroutineDispatcher()

    private val captureMutex = Mutex()
    internal val playoutMutex = Mutex()
    // Shared by capture, playout and idle level events, so each AudioLevelChanged carries a
    // strictly increasing sequence that consumers can order by.
    private val audioLevelSequence = AtomicLong(0L)

    // Filled by handleAudioFrame from any thread and drained only by the playout worker started in
    // init.
    internal val playoutFrameChannel =
        Channel<PttAudioFrameDto>(
            capacity = AUDIO_PLAYOUT_QUEUE_CAPACITY,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )

    // Channel whose frames are played; blank means no listener. processAudioFrame drops frames for
    // any other channel.
    private var listenerChannelId: String = ""
    // The live capture session; stopCaptureLocked clears it before releasing, and the capture loop
    // compares against it by identity.
    private var captureSession: CaptureSession? = null
    internal var playoutSession: PlayoutSession? = null
    // Recorder, encoder and effects built ahead of time for one channel; startCaptureLocked takes
    // them if channel and codec still match.
    private var preparedCaptureResources: PreparedCaptureResources? = null

    // The worker starts first so frames queued by an early handleAudioFrame are drained; the codec
    // warmup and the capture thread prewarm run asynchronously.
    init {
        startPlayoutFrameWorker()
        prewarmCaptureCodec()
        prewarmCaptureDispatcher()
    }

    // The only consumer of playoutFrameChannel, so frames are handled one at a time in queue
    // order. It waits up to PLAYOUT_KEEPALIVE_IDLE_TIMEOUT_MS per frame; on a timeout it emits
    // PlayoutIdle once for the channel of the last frame. For example, frames on "a" followed by
    // 1.5 s of quiet give PlayoutIdle("a"); a further quiet period gives nothing; a new frame
    // resets lastIdleChannelId so the next gap is reported again.
    private fun startPlayoutFrameWorker() {
        scope.launch {
            runCatching {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            }.onFailure { error ->
                Log.w(TAG, "Failed to set playout worker thread priority: ${error.message}")
            }
            var lastIdleChannelId = ""
            var lastFrameChannelId = ""
            while (isActive) {
                val frame =
                    withTimeoutOrNull(PLAYOUT_KEEPALIVE_IDLE_TIMEOUT_MS) {
                        receivePlayoutFrame()
                    }
                // Null covers both the timeout and a closed channel, and both just go round the
                // loop again.
                if (frame == null) {
                    // Report idle once per channel after a quiet period.
                    if (lastFrameChannelId.isNotBlank() && lastIdleChannelId != lastFrameChannelId) {
                        lastIdleChannelId = lastFrameChannelId
                        emitWorkerEvent(NativeMediaWorkerEvent.PlayoutIdle(channelId = lastFrameChannelId))
                    }
                    continue
                }
                lastFrameChannelId = frame.channelId
                lastIdleChannelId = ""
                processAudioFrame(frame)
            }
        }
    }

    // Runs once on the capture thread so its priority is raised before the first capture loop
    // needs it.
    private fun prewarmCaptureDispatcher() {
        scope.launch(captureDispatcher) {
            runCatching {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            }.onFailure { error ->
                Log.w(TAG, "Failed to prewarm capture thread priority: ${error.message}")
            }
            Log.i(TAG, "capture dispatcher ready profile=${deviceCapabilityProfile.id}")
        }
    }

    // shouldContinue is checked once, before waiting for the lock. Under playoutMutex the channel
    // becomes the listened one and a playing track is ensured for the profile's default Opus spec;
    // an existing matching track is kept.
    suspend fun ensureListener(channelId: String, attempt: PttAttemptTrace?, shouldContinue: () -> Boolean = { true }) {
        if (!shouldContinue()) return
        playoutMutex.withLock {
            listenerChannelId = channelId
            ensurePlayoutLocked(channelId)
            emitWorkerEvent(NativeMediaWorkerEvent.ListenerStatusChanged("connected"))
            telemetryReporter.emitAsync(attempt, "listener", "client.listener.playout_ready")
        }
    }

    // Reuses the current session when it is on the same channel and its capture loop is still
    // running, and switches it to the new attempt and send mode. Otherwise any old session is
    // stopped and a new one is started. Passing sendImmediately as false arms pre-roll buffering
    // only. Errors from startCaptureLocked, such as a missing RECORD_AUDIO permission or a
    // recorder that does not start, reach the caller.
    suspend fun ensurePublisher(channelId: String, attempt: PttAttemptTrace?, sendImmediately: Boolean = true) {
        withContext(Dispatchers.IO) {
            captureMutex.withLock {
                val session = captureSession
                if (session != null && session.channelId == channelId && session.job.isActive) {
                    activateCaptureSessionLocked(session, channelId, attempt, sendImmediately)
                    return@withContext
                }
                stopCaptureLocked(notice = "")
                startCaptureLocked(channelId, attempt, sendImmediately)
            }
        }
    }

    // Only emits a status summary; no audio resources are created or touched.
    suspend fun ensurePublisherStandby(channelId: String) {
        emitWorkerEvent(
            NativeMediaWorkerEvent.PublisherStatsSummaryChanged(
                buildString {
                    append("native_ws")
                    append(" warm_control=true")
                    append(" capture=idle")
                    append(" channel=")
                    append(channelId)
                },
            ),
        )
    }

    suspend fun ensurePublisherLocalOfferPrearm(channelId: String) {
        ensurePublisherStandby(channelId)
    }

    // Does nothing when a session or prepared resources already exist for this channel. Otherwise
    // prepared resources for any other channel are released and new ones are built. Throws when
    // RECORD_AUDIO is not granted.
    suspend fun ensurePublisherCapturePrecreated(channelId: String) {
        withContext(Dispatchers.IO) {
            captureMutex.withLock {
                val session = captureSession
                if (session?.channelId == channelId) {
                    return@withContext
                }
                if (preparedCaptureResources?.channelId == channelId) {
                    return@withContext
                }
                releasePreparedCaptureResourcesLocked()
                preparedCaptureResources = createPreparedCaptureResourcesLocked(channelId)
            }
        }
    }

    // Only reports status and telemetry; capture itself still starts later through
    // ensurePublisher.
    suspend fun primePublisherForTalk(
        channelId: String,
        attempt: PttAttemptTrace?,
        allowRemoteStandbyReuse: Boolean = true,
    ) {
        emitWorkerEvent(
            NativeMediaWorkerEvent.PublisherStatsSummaryChanged(
                buildString {
                    append("native_ws")
                    append(" primed=true")
                    append(" capture=on_demand")
                    append(" channel=")
                    append(channelId)
                },
            ),
        )
        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.native_ws_primed")
        if (!allowRemoteStandbyReuse) {
            Log.i(TAG, "Remote standby reuse is not used by explicit native media.")
        }
    }

    // Stops the session only when it is on this channel and not yet sending, that is while it is
    // pre-rolling or on standby; a session that is already sending keeps running. Prepared
    // resources for the channel are released in either case.
    suspend fun disarmPreparedPublisher(channelId: String) {
        withContext(Dispatchers.IO) {
            captureMutex.withLock {
                val session = captureSession
                if (session != null && session.channelId == channelId && !session.sendEnabled) {
                    Log.i(
                        TAG,
                        "disarm publisher capture channelId=$channelId preRollFrames=${session.preRollFrameCount()}",
                    )
                    stopCaptureLocked(notice = "")
                }
                releasePreparedCaptureResourcesLocked(channelId)
            }
        }
    }

    // Unlike disarmPreparedPublisher, stops a matching session even while it is sending.
    suspend fun discardPreparedPublisher(channelId: String) {
        withContext(Dispatchers.IO) {
            captureMutex.withLock {
                val session = captureSession
                if (session != null && session.channelId == channelId) {
                    Log.i(
                        TAG,
                        "discard publisher channelId=$channelId sendEnabled=${session.sendEnabled}",
                    )
                    stopCaptureLocked(notice = "")
                }
                releasePreparedCaptureResourcesLocked(channelId)
            }
        }
    }

    // Asynchronous: returns before the track is released. Clearing listenerChannelId makes
    // processAudioFrame drop any frames still queued.
    fun closeListener(reason: String, updateNotice: Boolean = true) {
        scope.launch {
            playoutMutex.withLock {
                listenerChannelId = ""
                releasePlayoutLocked()
                emitWorkerEvent(NativeMediaWorkerEvent.ListenerStatusChanged("idle"))
                if (updateNotice && reason.isNotBlank()) {
                    emitWorkerEvent(NativeMediaWorkerEvent.MediaNoticeChanged(reason))
                }
            }
        }
    }

    // True when listening on the channel but no playout track exists yet; a blank attempt id
    // always gives false.
    fun isListenerAwaitingFirstPacket(channelId: String, attemptId: String): Boolean {
        if (attemptId.isBlank()) return false
        return listenerChannelId == channelId && playoutSession == null
    }

    fun isListenerWarmConnected(channelId: String): Boolean {
        return listenerChannelId == channelId && playoutSession != null
    }

    // Changes no state; on success it only reports the listener as ready for the attempt.
    fun bindWarmListenerAttempt(channelId: String, attempt: PttAttemptTrace?): Boolean {
        if (!isListenerWarmConnected(channelId)) return false
        telemetryReporter.emitAsync(attempt, "listener", "client.listener.playout_ready")
        return true
    }

    // Always tears down and rebuilds the track, even when the current one matches, which also
    // drops every stream's decoder and sequence history; ensureListener, by contrast, keeps a
    // matching track.
    suspend fun rebuildListener(channelId: String, attempt: PttAttemptTrace?, notice: String) {
        playoutMutex.withLock {
            releasePlayoutLocked()
            ensurePlayoutLocked(channelId)
            listenerChannelId = channelId
            emitWorkerEvent(NativeMediaWorkerEvent.ListenerStatusChanged("connected"))
            if (notice.isNotBlank()) {
                emitWorkerEvent(NativeMediaWorkerEvent.MediaNoticeChanged(notice))
            }
            telemetryReporter.emitAsync(attempt, "listener", "client.listener.playout_ready")
        }
    }

    // Asynchronous; the stop runs under captureMutex in the scope. The notice is published only
    // when updateNotice is true and the reason is not blank.
    fun closePublisher(reason: String, updateNotice: Boolean = true, preserveHold: Boolean = false) {
        if (preserveHold) {
            Log.i(TAG, "preserveHold requested; explicit capture still releases on closePublisher.")
        }
        scope.launch {
            captureMutex.withLock {
                stopCaptureLocked(notice = if (updateNotice) reason else "")
            }
        }
    }

    // When the profile allows reusing the active publisher as standby and its grace period is
    // positive, capture keeps running as hot pre-roll instead of being released; otherwise it is
    // closed. Both paths return before the work is done.
    fun suspendPublisherForRelease(reason: String = "", updateNotice: Boolean = false) {
        if (
            deviceCapabilityProfile.reuseActivePublisherAsStandby &&
            deviceCapabilityProfile.publisherStandbyReleaseGraceMs > 0L
        ) {
            returnPublisherToStandby(reason, updateNotice, preserveHold = false)
            return
        }
        closePublisher(reason, updateNotice, preserveHold = false)
    }

    // Returns false and changes nothing when there is no session, it is on another channel, or it
    // carries a different non-blank attempt id. On a match it either parks the session as standby
    // or stops it and releases prepared resources for the channel, then returns true.
    suspend fun suspendPublisherForReleaseIfCurrent(
        channelId: String,
        attempt: PttAttemptTrace?,
        reason: String = "",
        updateNotice: Boolean = false,
    ): Boolean {
        return withContext(Dispatchers.IO) {
            captureMutex.withLock {
                val session = captureSession
                if (!matchesCaptureSession(session, channelId, attempt)) {
                    Log.i(
                        TAG,
                        "publisher release suspend skipped stale session channelId=$channelId attempt=${attempt?.attemptId.orEmpty()} " +
                            "currentChannel=${session?.channelId.orEmpty()} currentAttempt=${session?.attempt?.attemptId.orEmpty()}",
                    )
                    return@withContext false
                }
                if (
                    deviceCapabilityProfile.reuseActivePublisherAsStandby &&
                    deviceCapabilityProfile.publisherStandbyReleaseGraceMs > 0L
                ) {
                    return@withContext returnPublisherToStandbyLocked(session, reason, updateNotice)
                }
                stopCaptureLocked(notice = if (updateNotice) reason else "")
                releasePreparedCaptureResourcesLocked(channelId)
                true
            }
        }
    }

    // Asynchronous wrapper that runs the standby transition on whatever session is current when
    // the lock is acquired.
    fun returnPublisherToStandby(reason: String = "", updateNotice: Boolean = false, preserveHold: Boolean = false) {
        scope.launch {
            captureMutex.withLock {
                returnPublisherToStandbyLocked(captureSession, reason, updateNotice)
            }
        }
    }

    // With a session and standby enabled, the recorder keeps running: sending stops, the attempt
    // is dropped and pre-roll buffering restarts empty. The flags change under frameBoundaryLock,
    // so the capture loop never sees a half-switched session mid-frame. A session that is already
    // not sending is left as is and counts as handled. Without standby support, or without a
    // session, capture is stopped. Returns true whenever a session existed.
    private fun returnPublisherToStandbyLocked(
        session: CaptureSession?,
        reason: String,
        updateNotice: Boolean,
    ): Boolean {
        if (
            session != null &&
            deviceCapabilityProfile.reuseActivePublisherAsStandby &&
            deviceCapabilityProfile.publisherStandbyReleaseGraceMs > 0L
        ) {
            val boundary: CaptureReleaseBoundary?
            synchronized(session.frameBoundaryLock) {
                if (!session.sendEnabled) {
                    boundary = null
                    return@synchronized
                }
                // Snapshot taken before the attempt is cleared, so the boundary telemetry is tied
                // to the attempt that sent the last frames.
                boundary = captureReleaseBoundary(session)
                session.sendEnabled = false
                session.attempt = null
                session.preRollCaptureEnabled = true
                session.firstFramePending = false
                // Emptied so packets from the finished talk burst are never flushed into the next
                // attempt.
                session.clearPreRoll()
            }
            if (boundary == null) {
                return true
            }
            emitCaptureReleaseBoundary(boundary, transition = "standby")
            Log.i(
                TAG,
                "publisher capture moved to bounded pre-roll standby profile=${deviceCapabilityProfile.id} " +
                    "channelId=${session.channelId} grace_ms=${deviceCapabilityProfile.publisherStandbyReleaseGraceMs}",
            )
            emitWorkerEvent(
                NativeMediaWorkerEvent.PublisherStatsSummaryChanged(
                    buildString {
                        append("native_ws")
                        append(" standby_capture=hot_preroll")
                        append(" channel=")
                        append(session.channelId)
                        append(" grace_ms=")
                        append(deviceCapabilityProfile.publisherStandbyReleaseGraceMs)
                    },
                ),
            )
            if (updateNotice && reason.isNotBlank()) {
                emitWorkerEvent(NativeMediaWorkerEvent.MediaNoticeChanged(reason))
            }
            emitIdleAudioLevel()
            return true
        }
        stopCaptureLocked(notice = if (updateNotice) reason else "")
        return session != null
    }

    // Clamped so ducking can only lower or mute playout: 1.3 becomes 1 and -0.2 becomes 0.
    private fun effectivePlayoutDuckMultiplier(howlGuardDuckMultiplier: Float): Float {
        return howlGuardDuckMultiplier.coerceIn(0f, 1f)
    }

    // Matches on the same channel when both attempt ids are equal or either one is blank. For
    // example, session "a1" against an expected null attempt matches, while "a1" against "a2" does
    // not.
    private fun matchesCaptureSession(
        session: CaptureSession?,
        channelId: String,
        attempt: PttAttemptTrace?,
    ): Boolean {
        if (session == null || session.channelId != channelId) return false
        val sessionAttempt = session.attempt?.attemptId.orEmpty()
        val expectedAttempt = attempt?.attemptId.orEmpty()
        return sessionAttempt.isBlank() || expectedAttempt.isBlank() || sessionAttempt == expectedAttempt
    }

    // Non-suspending entry point for received frames. Unsupported codecs are dropped before
    // queueing. With DROP_OLDEST, trySend fails only once the channel is closed; a full queue
    // silently evicts its oldest frame instead.
    fun handleAudioFrame(frame: PttAudioFrameDto) {
        val codecSpec = playoutCodecForFrame(frame, deviceCapabilityProfile)
        if (codecSpec == null) {
            Log.w(
                TAG,
                "dropping unsupported audio frame codec=${frame.codec} sampleRate=${frame.sampleRateHz} " +
                    "channels=${frame.channels} profile=${deviceCapabilityProfile.id} " +
                    "expected=opus/48000/mono",
            )
            return
        }
        val queued = playoutFrameChannel.trySend(frame).isSuccess
        if (!queued) {
            Log.w(
                TAG,
                "dropping audio frame because playout queue is unavailable channelId=${frame.channelId} sender=${frame.senderSessionId.orEmpty()} attempt=${frame.attemptId.orEmpty()} sequence=${frame.sequence}",
            )
        }
    }

    // Runs on the playout worker. Under playoutMutex it drops frames for other channels, makes
    // sure a playing track exists for the frame's codec, tracks sequence per stream,
    // base64-decodes and decodes the payload, then shapes each PCM frame and writes it with a
    // blocking write. The lock stays held during that write, so the keepalive loop and listener
    // calls wait for it.
    private suspend fun processAudioFrame(dto: PttAudioFrameDto) {
        val codecSpec = playoutCodecForFrame(dto, deviceCapabilityProfile) ?: return
        playoutMutex.withLock {
            if (listenerChannelId != dto.channelId) return
            // May rebuild the track when the codec changed or the track stopped playing; a rebuild
            // discards every stream's decoder and sequence state.
            ensurePlayoutLocked(dto.channelId, codecSpec)
            val playoutSessionState = playoutSession ?: return
            if (!playoutSessionState.codec.matches(codecSpec)) {
                Log.w(
                    TAG,
                    "dropping mixed-codec audio frame channelId=${dto.channelId} sender=${dto.senderSessionId.orEmpty()} source=${dto.sourceType.orEmpty()} codec=${dto.codec}",
                )
                return
            }
            val streamKey = playoutFrameKey(dto)
            // The set belongs to the playout session, so this log fires again for each stream
            // after a rebuild.
            if (playoutSessionState.firstRemoteFrameKeys.add(streamKey)) {
                Log.i(
                    TAG,
                    "first incoming audio frame channelId=${dto.channelId} sender=${dto.senderSessionId.orEmpty()} source=${dto.sourceType.orEmpty()} attempt=${dto.attemptId.orEmpty()} burst=${dto.burstId.orEmpty()} sequence=${dto.sequence}",
                )
            }
            val streamState =
                playoutSessionState.streamStates.getOrPut(streamKey) {
                    PlayoutStreamState(playoutSessionState.codec.createDecoder())
                }
            // accept() decides from the sequence number alone; rejected frames are dropped here,
            // and a positive missingFrames marks a gap that is logged but still played through.
            val sequenceDecision = streamState.accept(dto.sequence)
            if (!sequenceDecision.accepted) {
                Log.w(
                    TAG,
                    "dropping late audio frame channelId=${dto.channelId} sender=${dto.senderSessionId.orEmpty()} source=${dto.sourceType.orEmpty()} attempt=${dto.attemptId.orEmpty()} burst=${dto.burstId.orEmpty()} sequence=${dto.sequence} last=${sequenceDecision.previousSequence} dropped=${streamState.droppedFrames}",
                )
                return
            }
            if (sequenceDecision.missingFrames > 0L) {
                Log.w(
                    TAG,
                    "audio sequence gap channelId=${dto.channelId} sender=${dto.senderSessionId.orEmpty()} source=${dto.sourceType.orEmpty()} attempt=${dto.attemptId.orEmpty()} burst=${dto.burstId.orEmpty()} previous=${sequenceDecision.previousSequence} current=${dto.sequence} missing=${sequenceDecision.missingFrames} totalMissing=${streamState.missingFrames}",
                )
            }
            val encodedFrame =
                try {
                    // NO_WRAP matches the flag used when capture encodes payloads; a malformed
                    // payload drops only this frame.
                    Base64.decode(dto.payload, Base64.NO_WRAP)
                } catch (error: Throwable) {
                    Log.w(TAG, "Failed to decode audio frame: ${error.message}")
                    return
                }
            runCatching {
                streamState.decoder.decode(
                    packet = encodedFrame,
                    presentationTimeUs = dto.sequence * dto.frameDurationMs * 1_000L,
                )
            }.onFailure { error ->
                Log.w(TAG, "${streamState.decoder.codec.uppercase()} decode failed: ${error.message}")
            }.onSuccess { pcmFrames ->
                pcmFrames.forEach { pcmFrame ->
                    val frameIndex = playoutSessionState.nextPlayoutFrameIndex++
                    val playoutGainProfile = effectivePlayoutGainProfile()
                    val gainStats = NativeAudioLevelProcessor.applyPlayoutGainInPlace(
                        pcm = pcmFrame,
                        length = pcmFrame.size,
                        gainProfile = playoutGainProfile,
                    )
                    // The howl guard state lives in the playout session, so its history spans all
                    // streams and resets when the track is rebuilt.
                    val playoutDuckMultiplier = effectivePlayoutDuckMultiplier(
                        NativeAudioLevelProcessor.updateHowlGuard(
                            state = playoutSessionState.howlGuardState,
                            stats = gainStats,
                        ),
                    )
                    // Levels are measured after gain and before treble softening and ducking, so a
                    // ducked frame still reports its undamped level.
                    maybeLogAudioLevel(
                        direction = "playout",
                        frameIndex = frameIndex,
                        channelId = dto.channelId,
                        attemptId = dto.attemptId.orEmpty(),
                        stats = gainStats,
                        duckMultiplier = playoutDuckMultiplier,
                    )
                    maybeEmitAudioLevel(
                        direction = "playout",
                        frameIndex = frameIndex,
                        stats = gainStats,
                        gainProfile = playoutGainProfile,
                    )
                    // The low-pass carries its last sample across frames so filtering stays
                    // continuous between writes.
                    playoutSessionState.trebleLowPassSample = NativeAudioLevelProcessor.softenPlayoutTrebleInPlace(
                        pcm = pcmFrame,
                        length = pcmFrame.size,
                        previousLowPassSample = playoutSessionState.trebleLowPassSample,
                    )
                    NativeAudioLevelProcessor.applyLinearScaleInPlace(
                        pcm = pcmFrame,
                        length = pcmFrame.size,
                        scale = playoutDuckMultiplier,
                    )
                     // Runs after ducking, so with a multiplier of 0 the muted frame turns into
                     // comfort noise instead of digital silence whenever the profile's amplitude
                     // is non-zero.
                     applyComfortNoiseToZeroSamplesInPlace(
                         pcm = pcmFrame,
                         length = pcmFrame.size,
                         amplitude =
                             deviceCapabilityProfile.idlePlayoutKeepalive
                                 .comfortNoiseAmplitude,
                    )
                    // Blocking write while playoutMutex is held, which paces the worker to the
                    // track's playback rate.
                    val written = AndroidAudioCompat.writeBlocking(
                        track = playoutSessionState.audioTrack,
                        buffer = pcmFrame,
                        offset = 0,
                        size = pcmFrame.size,
                    )
                    // Recorded after every write attempt; the keepalive loop skips its frame while
                    // this is recent.
                    playoutSessionState.lastRealPlayoutWriteAtMs =
                        SystemClock.elapsedRealtime()
                    if (written < 0) {
                        Log.w(TAG, "AudioTrack write failed code=$written")
                    }
                }
            }
        }
    }

    // Same as closeAll: schedules a full asynchronous teardown.
    fun resetSessions() {
        closeAll()
    }

    fun closeAll() {
        scope.launch {
            closeAllAwait()
        }
    }

    // Releases capture first and playout second; the two mutexes are taken one after the other and
    // never held together.
    suspend fun closeAllAwait() {
        withContext(Dispatchers.IO) {
            captureMutex.withLock {
                stopCaptureLocked(notice = "")
                releasePreparedCaptureResourcesLocked()
            }
            playoutMutex.withLock {
                listenerChannelId = ""
                releasePlayoutLocked()
                emitWorkerEvent(NativeMediaWorkerEvent.ListenerStatusChanged("idle"))
            }
        }
    }

    // Caller holds captureMutex. Permission is checked before any device is touched, prepared
    // resources are reused when channel and codec match, and recording must reach
    // RECORDSTATE_RECORDING. The session is published before its loop is launched, and
    // communication mode is set only when the profile asks for it. Throws on missing permission or
    // a recorder that does not start.
    private fun startCaptureLocked(channelId: String, attempt: PttAttemptTrace?, sendImmediately: Boolean) {
        val startedAtElapsedMs = SystemClock.elapsedRealtime()
        val captureCodec = NativePTTCaptureCodecs.forProfile(deviceCapabilityProfile)
        logCaptureStage(startedAtElapsedMs, channelId, attempt, captureCodec, "enter")
        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.capture_start_enter")
        if (
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("RECORD_AUDIO permission is not granted")
        }
        applyCaptureAudioParameters("start_capture")
        val preparedResources = takePreparedCaptureResourcesLocked(channelId, captureCodec)
        if (preparedResources != null) {
            logCaptureStage(startedAtElapsedMs, channelId, attempt, captureCodec, "precreated_resources_reused")
            telemetryReporter.emitAsync(
                attempt,
                "publisher",
                "client.publisher.capture_precreated_resources_reused",
            )
        }
        val captureResources =
            preparedResources ?: createCaptureResourcesLocked(
                channelId = channelId,
                captureCodec = captureCodec,
                attempt = attempt,
                logStage = StartCaptureStageLogger(startedAtElapsedMs, this, channelId, attempt, captureCodec),
            )
        val recorder = captureResources.recorder
        val encoder = captureResources.encoder
        val audioEffects = captureResources.audioEffects
        recorder.startRecording()
        logCaptureStage(startedAtElapsedMs, channelId, attempt, captureCodec, "start_recording_returned")
        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.capture_start_recording_returned")
        // Released here because the session is not registered yet, so stopCaptureLocked could not
        // find these resources.
        if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            audioEffects.release()
            encoder.release()
            recorder.release()
            throw IllegalStateException("AudioRecord did not enter RECORDING state")
        }
        val captureSession =
            CaptureSession(
                channelId = channelId,
                attempt = attempt,
                recorder = recorder,
                codec = captureCodec,
                encoder = encoder,
                audioEffects = audioEffects,
                audioSource = captureResources.audioSource,
                sendEnabled = sendImmediately,
            )
        // Set before the job is launched, so the capture loop's identity check in its finally
        // block sees this session as current.
        this.captureSession = captureSession
        if (deviceCapabilityProfile.setCommunicationModeForCapture) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        captureSession.job =
            scope.launch(captureDispatcher) {
                runCaptureLoop(captureSession)
            }
        logCaptureStage(startedAtElapsedMs, channelId, attempt, captureCodec, "session_ready")
        // Pre-roll mode: frames are encoded and buffered but not sent until
        // activateCaptureSessionLocked authorizes sending.
        if (!sendImmediately) {
            Log.i(
                TAG,
                "leading pre-roll capture armed channelId=$channelId attempt=${attempt?.attemptId.orEmpty()} maxFrames=$LEADING_PREROLL_MAX_FRAMES",
            )
            telemetryReporter.emitAsync(
                attempt,
                "publisher",
                "client.publisher.leading_preroll_armed",
                payload = buildJsonObject {
                    put("max_frames", LEADING_PREROLL_MAX_FRAMES)
                    put("frame_duration_ms", captureCodec.frameDurationMs)
                },
            )
        }
        emitWorkerEvent(NativeMediaWorkerEvent.PublisherPeerConnected(channelId, attempt))
        emitWorkerEvent(NativeMediaWorkerEvent.PublisherRecorderStarted(channelId, attempt))
    }

    // Builds resources with no attempt, so their telemetry is not tied to any attempt. When the
    // profile asks for it, a throwaway recorder is opened, read once and closed first. Throws when
    // RECORD_AUDIO is missing.
    private fun createPreparedCaptureResourcesLocked(channelId: String): PreparedCaptureResources {
        val startedAtElapsedMs = SystemClock.elapsedRealtime()
        val captureCodec = NativePTTCaptureCodecs.forProfile(deviceCapabilityProfile)
        if (
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("RECORD_AUDIO permission is not granted")
        }
        logPreparedCaptureStage(
            startedAtElapsedMs = startedAtElapsedMs,
            channelId = channelId,
            captureCodec = captureCodec,
            stage = "enter",
        )
        if (deviceCapabilityProfile.primeIdleCaptureOnPrecreate) {
            primeCaptureDevice(channelId, captureCodec)
        }
        val resources =
            createCaptureResourcesLocked(
                channelId = channelId,
                captureCodec = captureCodec,
                attempt = null,
                logStage = PreparedCaptureStageLogger(startedAtElapsedMs, this, channelId, captureCodec),
            )
        Log.i(
            TAG,
            "capture precreated resources ready profile=${deviceCapabilityProfile.id} channelId=$channelId session=${resources.recorder.audioSessionId}",
        )
        emitWorkerEvent(
            NativeMediaWorkerEvent.PublisherStatsSummaryChanged(
                buildString {
                    append("native_ws")
                    append(" capture_precreated=true")
                    append(" channel=")
                    append(channelId)
                },
            ),
        )
        return resources
    }

    // Opens a separate recorder with the same settings, reads one frame and always stops and
    // releases it in the finally block, including the early return when recording does not start.
    // Failures are logged and swallowed, so precreation goes on to build the real resources.
    private fun primeCaptureDevice(channelId: String, captureCodec: NativePTTCaptureCodecSpec) {
        val startedAtElapsedMs = SystemClock.elapsedRealtime()
        Log.i(
            TAG,
            "capture precreate prime start profile=${deviceCapabilityProfile.id} channelId=$channelId codec=${captureCodec.capabilitySummary()}",
        )
        var recorder: AudioRecord? = null
        try {
            val minBufferBytes =
                AudioRecord.getMinBufferSize(
                    captureCodec.sampleRateHz,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
            if (minBufferBytes <= 0) {
                throw IllegalStateException("AudioRecord minimum buffer is invalid for prime: $minBufferBytes")
            }
            val bufferSizeBytes = max(minBufferBytes, captureCodec.pcmFrameBytes * CAPTURE_BUFFER_FRAME_MULTIPLIER)
            recorder =
                AndroidAudioCompat.createAudioRecord(
                    audioSource = deviceCapabilityProfile.captureAudioSource,
                    sampleRateHz = captureCodec.sampleRateHz,
                    channelMask = AudioFormat.CHANNEL_IN_MONO,
                    encoding = AudioFormat.ENCODING_PCM_16BIT,
                    bufferSizeBytes = bufferSizeBytes,
                )
            checkNotNull(recorder) { "AudioRecord prime recorder was not created" }
            if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("AudioRecord prime recorder is not initialized")
            }
            recorder.startRecording()
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                Log.w(
                    TAG,
                    "capture precreate prime did not enter recording profile=${deviceCapabilityProfile.id} channelId=$channelId",
                )
                return
            }
            val pcmFrame = ByteArray(captureCodec.pcmFrameBytes)
            val readCount = readFullPcmFrame(recorder, pcmFrame)
            Log.i(
                TAG,
                "capture precreate prime read profile=${deviceCapabilityProfile.id} channelId=$channelId read=$readCount elapsed_ms=${SystemClock.elapsedRealtime() - startedAtElapsedMs}",
            )
        } catch (error: Throwable) {
            Log.w(
                TAG,
                "capture precreate prime failed profile=${deviceCapabilityProfile.id} channelId=$channelId: ${error.message}",
            )
        } finally {
            runCatching {
                if (recorder?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder.stop()
                }
            }.onFailure { error ->
                Log.w(
                    TAG,
                    "capture precreate prime stop failed profile=${deviceCapabilityProfile.id} channelId=$channelId: ${error.message}",
                )
            }
            runCatching { recorder?.release() }
            Log.i(
                TAG,
                "capture precreate prime complete profile=${deviceCapabilityProfile.id} channelId=$channelId elapsed_ms=${SystemClock.elapsedRealtime() - startedAtElapsedMs}",
            )
        }
    }

    // Derives the buffer size, applies profile audio parameters, then creates the encoder, the
    // recorder on the profile's audio source, and effects bound to the recorder's audio session.
    // When the recorder does not initialize, both it and the encoder are released before throwing.
    // The caller owns the returned resources.
    private fun createCaptureResourcesLocked(
        channelId: String,
        captureCodec: NativePTTCaptureCodecSpec,
        attempt: PttAttemptTrace?,
        logStage: (String) -> Unit,
    ): PreparedCaptureResources {
        val minBufferBytes =
            AudioRecord.getMinBufferSize(
                captureCodec.sampleRateHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
        if (minBufferBytes <= 0) {
            throw IllegalStateException("AudioRecord minimum buffer is invalid: $minBufferBytes")
        }
        // The larger of the platform minimum and two PCM frames; a 3,000-byte minimum with
        // 1,920-byte frames gives 3,840 bytes.
        val bufferSizeBytes = max(minBufferBytes, captureCodec.pcmFrameBytes * CAPTURE_BUFFER_FRAME_MULTIPLIER)
        logStage("min_buffer_ready min=$minBufferBytes buffer=$bufferSizeBytes")
        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.capture_min_buffer_ready")
        applyCaptureAudioParameters("create_capture_resources")

        val encoder = captureCodec.createEncoder()
        val selectedAudioSource = deviceCapabilityProfile.captureAudioSource
        Log.i(
            TAG,
            "capture audio source selected profile=${deviceCapabilityProfile.id} channelId=$channelId audioSource=${captureAudioSourceLabel(selectedAudioSource)}",
        )
        val recorder =
            AndroidAudioCompat.createAudioRecord(
                audioSource = selectedAudioSource,
                sampleRateHz = captureCodec.sampleRateHz,
                channelMask = AudioFormat.CHANNEL_IN_MONO,
                encoding = AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeBytes = bufferSizeBytes,
            )
        logStage("audio_record_created")
        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.capture_audio_record_created")
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            encoder.release()
            recorder.release()
            throw IllegalStateException("AudioRecord is not initialized")
        }
        val audioEffects =
            NativeCaptureAudioEffects.create(
                audioSessionId = recorder.audioSessionId,
                enabled = deviceCapabilityProfile.enableCaptureAudioEffects,
            )
        logStage("effects_ready")
        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.capture_effects_ready")
        return PreparedCaptureResources(
            channelId = channelId,
            codec = captureCodec,
            recorder = recorder,
            encoder = encoder,
            audioEffects = audioEffects,
            audioSource = selectedAudioSource,
        )
    }

    // Always empties the slot; resources for another channel or another codec are released and
    // null is returned, so the caller builds fresh ones.
    private fun takePreparedCaptureResourcesLocked(
        channelId: String,
        captureCodec: NativePTTCaptureCodecSpec,
    ): PreparedCaptureResources? {
        val resources = preparedCaptureResources ?: return null
        preparedCaptureResources = null
        if (resources.channelId != channelId || !resources.codec.matches(captureCodec)) {
            resources.release()
            return null
        }
        return resources
    }

    // With no channel, releases whatever is prepared; with a channel, only resources for that
    // channel. Stop parameters are reapplied only when something was actually released.
    private fun releasePreparedCaptureResourcesLocked(channelId: String? = null) {
        val resources = preparedCaptureResources ?: return
        if (channelId != null && resources.channelId != channelId) {
            return
        }
        preparedCaptureResources = null
        resources.release()
        resetCaptureAudioParameters("release_prepared_capture")
    }

    // Reconfigures a running session under frameBoundaryLock, between two frames. Pre-roll
    // survives only on the same channel when the attempt is unchanged or the session was on
    // standby. For example, a standby session on "c" holding 10 packets, activated for a new
    // attempt with sendImmediately, keeps the 10, and the next encoded frame sends them first.
    // Moving from not sending to sending reapplies audio parameters and re-arms the first-frame
    // events.
    private fun activateCaptureSessionLocked(
        session: CaptureSession,
        channelId: String,
        attempt: PttAttemptTrace?,
        sendImmediately: Boolean,
    ) {
        synchronized(session.frameBoundaryLock) {
            val previousAttemptId = session.attempt?.attemptId.orEmpty()
            val nextAttemptId = attempt?.attemptId.orEmpty()
            // A standby session on the same channel keeps its buffered pre-roll.
            val wasStandby = !session.sendEnabled && session.preRollCaptureEnabled && session.channelId == channelId
            if (session.channelId != channelId || (previousAttemptId != nextAttemptId && !wasStandby)) {
                session.clearPreRoll()
            }
            session.channelId = channelId
            session.attempt = attempt
            val wasSendEnabled = session.sendEnabled
            session.sendEnabled = sendImmediately
            session.preRollCaptureEnabled = !sendImmediately
            if (sendImmediately && !wasSendEnabled) {
                applyCaptureAudioParameters("activate_capture")
                session.firstFramePending = true
                Log.i(
                    TAG,
                    "leading pre-roll send authorized channelId=$channelId attempt=${attempt?.attemptId.orEmpty()} queued=${session.preRollFrameCount()}",
                )
                telemetryReporter.emitAsync(
                    attempt,
                    "publisher",
                    "client.publisher.leading_preroll_send_authorized",
                    payload = buildJsonObject {
                        put("queued_frames", session.preRollFrameCount())
                    },
                )
            } else if (!sendImmediately) {
                // Re-arming without sending also clears the buffer unless the session came from
                // standby.
                session.firstFramePending = true
                if (!wasStandby) {
                    session.clearPreRoll()
                }
            }
            Log.i(
                TAG,
                "capture startup stage=hot_reused elapsed_ms=0 profile=${deviceCapabilityProfile.id} channelId=$channelId attempt=${attempt?.attemptId.orEmpty()} effects=${deviceCapabilityProfile.enableCaptureAudioEffects} sendEnabled=$sendImmediately",
            )
            telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.capture_hot_reused")
            emitWorkerEvent(NativeMediaWorkerEvent.PublisherPeerConnected(channelId, attempt))
            emitWorkerEvent(NativeMediaWorkerEvent.PublisherRecorderStarted(channelId, attempt))
        }
    }

    // Runs on the capture thread until the coroutine is cancelled, the recorder leaves the
    // recording state, or a frame fails. The finally block runs under NonCancellable because the
    // coroutine is usually cancelled by then, and it stops capture only if this session is still
    // current. A loop ending on its own therefore releases its resources, while one cancelled by
    // stopCaptureLocked finds itself already replaced and does nothing.
    private suspend fun runCaptureLoop(session: CaptureSession) {
        val frameBuffer = ByteArray(session.codec.pcmFrameBytes)
        try {
            runCatching {
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
            }.onFailure { error ->
                Log.w(TAG, "Failed to set capture thread priority: ${error.message}")
            }
            while (
                coroutineContext.isActive &&
                session.recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING
            ) {
                // Throws CancellationException so the finally block runs.
                coroutineContext.ensureActive()
                if (!processCaptureFrameBoundary(session, frameBuffer)) {
                    return
                }
            }
        } finally {
            withContext(NonCancellable) {
                captureMutex.withLock {
                    if (captureSession === session) {
                        stopCaptureLocked(notice = "")
                    }
                }
            }
        }
    }

    // The whole frame, from read through gain, encode and send, runs under frameBoundaryLock, so
    // stopping and the standby or activate transitions happen only between frames and never
    // release the recorder or encoder while they are in use. Returns false to end the loop when
    // the session is closing, the read gives 0 or less, or encoding fails.
    private fun processCaptureFrameBoundary(session: CaptureSession, frameBuffer: ByteArray): Boolean {
        synchronized(session.frameBoundaryLock) {
            if (session.closing) return false
            val readCount = readFullPcmFrame(session.recorder, frameBuffer)
            if (readCount <= 0 || session.closing) return false
            val frameIndex = session.nextPcmFrameIndex
            if (!session.sendEnabled && !session.preRollCaptureEnabled) {
                // Frames read while neither sending nor pre-rolling are discarded, but the index
                // still advances, so later presentation times keep their place on the capture
                // timeline.
                session.nextPcmFrameIndex++
                return true
            }
            val captureGainProfile = effectiveCaptureGainProfile()
            val gainStats = NativeAudioLevelProcessor.applyCaptureGainInPlace(frameBuffer, readCount, captureGainProfile)
            maybeLogAudioLevel("capture", frameIndex, session.channelId, session.attempt?.attemptId.orEmpty(), gainStats, duckMultiplier = 1f)
            maybeEmitAudioLevel("capture", frameIndex, gainStats, captureGainProfile)

             val encodeStartedAtNanos = SystemClock.elapsedRealtimeNanos()
            val encodedPackets = runCatching {
                session.encoder.encode(
                    pcm = frameBuffer,
                    length = frameBuffer.size,
                    presentationTimeUs = frameIndex * session.codec.frameDurationMs * 1_000L,
                )
            }
             val encodeElapsedMs =
                 (
                     SystemClock.elapsedRealtimeNanos() -
                         encodeStartedAtNanos
                 ) / 1_000_000L
            maybeLogEncodeTiming(session, frameIndex, encodeElapsedMs)
            // This return leaves processCaptureFrameBoundary itself, since the lambdas are inline,
            // which ends the loop and lets its finally block stop capture.
            encodedPackets.onFailure { error ->
                Log.w(TAG, "${session.encoder.codec.uppercase()} encode failed: ${error.message}")
                return false
            }.onSuccess { packets ->
                session.nextPcmFrameIndex++
                val preRollDecision = stagePacketsForSend(session, packets)
                maybeLogPreRollDecision(session, preRollDecision)
                preRollDecision.sendPackets.forEach { packet ->
                    val attempt = session.attempt
                    val frame =
                        PttAudioFrameDto(
                            channelId = session.channelId,
                             attemptId = attempt?.attemptId,
                             burstId = attempt?.burstId?.takeIf { it.isNotBlank() },
                            sequence = session.nextSequence++,
                            codec = session.codec.codec,
                            sampleRateHz = session.codec.sampleRateHz,
                            channels = session.codec.channels,
                            frameDurationMs = session.codec.frameDurationMs,
                            payload = Base64.encodeToString(packet.payload, Base64.NO_WRAP),
                        )
                    // A rejected frame is skipped and not retried; the remaining packets are still
                    // offered.
                    if (!audioFrameSender(frame)) {
                        return@forEach
                    }
                    // Only accepted frames update the boundary counters reported when sending
                    // closes.
                    session.lastEnqueuedSequence = frame.sequence
                    session.lastEnqueuedAtElapsedMs =
                        SystemClock.elapsedRealtime()
                    session.enqueuedFrameCount += 1
                    // Fires on the first accepted frame after the session is armed or activated,
                    // which may be a flushed pre-roll packet.
                    if (session.firstFramePending) {
                        session.firstFramePending = false
                        Log.i(
                            TAG,
                            "first local audio frame channelId=${session.channelId} attempt=${attempt?.attemptId.orEmpty()} sequence=${frame.sequence} preRoll=${packet.preRoll}",
                        )
                        if (!session.micTelemetryLogged) {
                            session.micTelemetryLogged = true
                            logMicrophonesAsync(session.recorder, session.audioSource)
                        }
                        emitWorkerEvent(NativeMediaWorkerEvent.PublisherFirstLocalRtp(session.channelId, attempt))
                        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.first_local_audio_frame_sent")
                    }
                }
            }
        }
        return true
    }

    // While sending, drains the whole pre-roll buffer oldest first, then appends the new packets;
    // pre-roll packets are marked as such. With pre-roll off nothing is sent or kept. Otherwise
    // the new packets are buffered and the oldest are evicted at LEADING_PREROLL_MAX_FRAMES; for
    // example, with 16 queued, one new packet drops one, and the queue stays at 16. An empty
    // encoder output returns an empty decision without taking the lock.
    private fun stagePacketsForSend(
        session: CaptureSession,
        packets: List<ByteArray>,
    ): PreRollStageDecision {
        if (packets.isEmpty()) {
            return PreRollStageDecision()
        }
        synchronized(session.preRollLock) {
            if (session.sendEnabled) {
                // Flush any buffered pre-roll ahead of the freshly encoded packets.
                val sendPackets =
                    ArrayList<EncodedPacketForSend>(packets.size + session.preRollPackets.size)
                var flushed = 0
                while (session.preRollPackets.isNotEmpty()) {
                    sendPackets +=
                        EncodedPacketForSend(
                            payload = session.preRollPackets.removeFirst().payload,
                            preRoll = true,
                        )
                    flushed += 1
                }
                sendPackets += packets.map { EncodedPacketForSend(payload = it, preRoll = false) }
                if (flushed > 0) {
                    session.preRollFlushes += 1
                }
                return PreRollStageDecision(
                    sendPackets = sendPackets,
                    flushed = flushed,
                    queuedAfter = session.preRollPackets.size,
                )
            }

            if (!session.preRollCaptureEnabled) {
                return PreRollStageDecision()
            }

            // Bounded pre-roll buffer: the oldest packet is dropped once full.
            var dropped = 0
            packets.forEach { packet ->
                if (session.preRollPackets.size >= LEADING_PREROLL_MAX_FRAMES) {
                    session.preRollPackets.removeFirst()
                    dropped += 1
                    session.preRollDroppedFrames += 1
                }
                session.preRollPackets.addLast(PreRollPacket(payload = packet.copyOf()))
                session.preRollBufferedFrames += 1
            }
            return PreRollStageDecision(
                buffered = packets.size,
                dropped = dropped,
                queuedAfter = session.preRollPackets.size,
            )
        }
    }

    // The buffered log fires on the session's first buffering, when the running total equals this
    // batch, and then whenever the total lands exactly on a multiple of 10. Drop telemetry fires
    // at most once per LEADING_PRE_ROLL_DROP_TELEMETRY_INTERVAL_MS, and the first drop is always
    // reported because the timestamp starts at 0. For example, single drops at 0, 1 and 2 s report
    // 1 at once, and a drop at 6 s reports 3.
    private fun maybeLogPreRollDecision(
        session: CaptureSession,
        decision: PreRollStageDecision,
    ) {
        if (
            decision.buffered > 0 &&
            (
                session.preRollBufferedFrames == decision.buffered.toLong() ||
                    session.preRollBufferedFrames % 10L == 0L
            )
        ) {
            Log.i(
                TAG,
                "leading pre-roll buffered channelId=${session.channelId} attempt=${session.attempt?.attemptId.orEmpty()} buffered=${decision.buffered} queued=${decision.queuedAfter} total=${session.preRollBufferedFrames} droppedTotal=${session.preRollDroppedFrames}",
            )
        }
        if (decision.dropped > 0) {
            val nowElapsedMs = SystemClock.elapsedRealtime()
            if (
                session.lastPreRollDropTelemetryAtElapsedMs != 0L &&
                nowElapsedMs - session.lastPreRollDropTelemetryAtElapsedMs < LEADING_PRE_ROLL_DROP_TELEMETRY_INTERVAL_MS
            ) {
                return
            }
            val sinceLastReport = session.preRollDroppedFrames - session.preRollDroppedFramesReported
            session.lastPreRollDropTelemetryAtElapsedMs = nowElapsedMs
            session.preRollDroppedFramesReported = session.preRollDroppedFrames
            Log.w(
                TAG,
                "leading pre-roll dropped oldest channelId=${session.channelId} attempt=${session.attempt?.attemptId.orEmpty()} droppedSinceLastReport=$sinceLastReport queued=${decision.queuedAfter} droppedTotal=${session.preRollDroppedFrames}",
            )
            telemetryReporter.emitAsync(
                trace = session.attempt,
                role = "publisher",
                eventName = "client.publisher.leading_preroll_dropped",
                payload = buildJsonObject {
                    put("dropped_frames", sinceLastReport)
                    put("dropped_frames_total", session.preRollDroppedFrames)
                    put("queued_frames", decision.queuedAfter)
                    put("max_frames", LEADING_PREROLL_MAX_FRAMES)
                },
            )
        }
        if (decision.flushed > 0) {
            Log.i(
                TAG,
                "leading pre-roll flushed channelId=${session.channelId} attempt=${session.attempt?.attemptId.orEmpty()} flushed=${decision.flushed} flushes=${session.preRollFlushes}",
            )
            telemetryReporter.emitAsync(
                trace = session.attempt,
                role = "publisher",
                eventName = "client.publisher.leading_preroll_flushed",
                payload = buildJsonObject {
                    put("flushed_frames", decision.flushed)
                    put("frame_duration_ms", session.codec.frameDurationMs)
                },
            )
        }
    }

    // Clears captureSession first so the loop's finally block knows it is no longer current, then
    // cancels the job. Taking frameBoundaryLock waits for any frame still in progress before
    // marking the session closing and releasing its recorder, encoder and effects. The audio mode
    // is reset to normal even when the profile never switched it.
    private fun stopCaptureLocked(notice: String) {
        val session = captureSession ?: return
        captureSession = null
        session.job.cancel()
        val boundary: CaptureReleaseBoundary
        synchronized(session.frameBoundaryLock) {
            boundary = captureReleaseBoundary(session)
            // Any later processCaptureFrameBoundary call sees this and returns false before
            // touching the released recorder.
            session.closing = true
            runCatching {
                if (session.recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    session.recorder.stop()
                }
            }
            session.encoder.release()
            session.audioEffects.release()
            session.recorder.release()
        }
        emitCaptureReleaseBoundary(boundary, transition = "closed")
        resetCaptureAudioParameters("stop_capture")
        runCatching { audioManager.mode = AudioManager.MODE_NORMAL }
            .onFailure { error -> Log.w(TAG, "AudioManager mode reset failed: ${error.message}") }
        emitWorkerEvent(NativeMediaWorkerEvent.PublisherRecorderStopped(session.channelId, session.attempt))
        if (notice.isNotBlank()) {
            emitWorkerEvent(NativeMediaWorkerEvent.MediaNoticeChanged(notice))
        }
        emitIdleAudioLevel()
    }

    // Snapshot of what the session has sent so far, used for the send-boundary telemetry.
    private fun captureReleaseBoundary(session: CaptureSession): CaptureReleaseBoundary {
        return CaptureReleaseBoundary(
            channelId = session.channelId,
            attempt = session.attempt,
            lastEnqueuedSequence = session.lastEnqueuedSequence,
            lastEnqueuedAtElapsedMs = session.lastEnqueuedAtElapsedMs,
            enqueuedFrameCount = session.enqueuedFrameCount,
        )
    }

    // The enqueue age is -1 when nothing was ever accepted; otherwise it is the time since the
    // last accepted frame, for example 300 ms, never below 0.
    private fun emitCaptureReleaseBoundary(
        boundary: CaptureReleaseBoundary,
        transition: String,
    ) {
        val nowElapsedMs = SystemClock.elapsedRealtime()
        telemetryReporter.emitAsync(
            trace = boundary.attempt,
            role = "publisher",
            eventName = "client.publisher.capture_send_boundary_closed",
            payload = buildJsonObject {
                put("transition", transition)
                put("channel_id", boundary.channelId)
                put("last_enqueued_sequence", boundary.lastEnqueuedSequence)
                put("enqueued_frame_count", boundary.enqueuedFrameCount)
                put(
                    "last_enqueue_age_ms",
                    if (boundary.lastEnqueuedAtElapsedMs > 0L) {
                        (nowElapsedMs - boundary.lastEnqueuedAtElapsedMs).coerceAtLeast(0L)
                    } else {
                        -1L
                    },
                )
            },
        )
    }

    // A blank parameter string means the profile needs none. Failures are only logged, so capture
    // start goes on.
    private fun applyCaptureAudioParameters(reason: String) {
        val parameters = deviceCapabilityProfile.captureStartAudioParameters
        if (parameters.isBlank()) return
        runCatching {
            audioManager.setParameters(parameters)
            Log.i(
                TAG,
                "capture audio parameters applied reason=$reason profile=${deviceCapabilityProfile.id} parameters=$parameters",
            )
        }.onFailure { error ->
            Log.w(
                TAG,
                "capture audio parameters apply failed reason=$reason profile=${deviceCapabilityProfile.id}: ${error.message}",
            )
        }
    }

    // Mirror of applyCaptureAudioParameters using the profile's stop parameters; failures are
    // logged and not thrown.
    private fun resetCaptureAudioParameters(reason: String) {
        val parameters = deviceCapabilityProfile.captureStopAudioParameters
        if (parameters.isBlank()) return
        runCatching {
            audioManager.setParameters(parameters)
            Log.i(
                TAG,
                "capture audio parameters reset reason=$reason profile=${deviceCapabilityProfile.id} parameters=$parameters",
            )
        }.onFailure { error ->
            Log.w(
                TAG,
                "capture audio parameters reset failed reason=$reason profile=${deviceCapabilityProfile.id}: ${error.message}",
            )
        }
    }

    // Keeps the current track when channel and codec match and it is still playing; otherwise it
    // releases the old session, including all decoders and its keepalive, and builds a new one. If
    // building fails it throws with playoutSession left null. Each new session starts its own
    // keepalive.
    private fun ensurePlayoutLocked(
        channelId: String,
        codec: NativePTTPlayoutCodecSpec = NativePTTPlayoutCodecs.opus(deviceCapabilityProfile),
    ) {
        val current = playoutSession
        if (
            current != null &&
            current.channelId == channelId &&
            current.codec.matches(codec) &&
            current.audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING
        ) {
            return
        }
        releasePlayoutLocked()

        val minBufferBytes =
            AudioTrack.getMinBufferSize(
                codec.sampleRateHz,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
        if (minBufferBytes <= 0) {
            throw IllegalStateException("AudioTrack minimum buffer is invalid: $minBufferBytes")
        }
        // The larger of the platform minimum and four PCM frames; with 1,920-byte frames and a
        // 3,000-byte minimum that gives 7,680 bytes.
        val bufferSizeBytes = max(minBufferBytes, codec.pcmFrameBytes * 4)
        val audioTrack =
            AndroidAudioCompat.createStreamingTrack(
                sampleRateHz = codec.sampleRateHz,
                channelMask = AudioFormat.CHANNEL_OUT_MONO,
                encoding = AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeBytes = bufferSizeBytes,
                usage = AudioAttributes.USAGE_MEDIA,
                contentType = AudioAttributes.CONTENT_TYPE_SPEECH,
                lowLatency = true,
            )
        if (audioTrack.state != AudioTrack.STATE_INITIALIZED) {
            audioTrack.release()
            throw IllegalStateException("AudioTrack is not initialized")
        }
        audioManager.mode = AudioManager.MODE_NORMAL
        runCatching {
            AndroidAudioCompat.setVolume(audioTrack, AudioTrack.getMaxVolume())
        }.onFailure { error -> Log.w(TAG, "AudioTrack setVolume failed: ${error.message}") }
        audioTrack.play()
        val session =
            PlayoutSession(
                channelId = channelId,
                audioTrack = audioTrack,
                codec = codec,
            )
        playoutSession = session
        startIdlePlayoutKeepaliveLocked(session)
        Log.i(
            TAG,
            "playout ready channelId=$channelId ${NativeAudioQualityProfile.summary(effectiveCaptureGainProfile(), effectivePlayoutGainProfile())} codec=${codec.capabilitySummary()}",
        )
    }

    // Every intervalMs, under playoutMutex, idlePlayoutKeepaliveLoop writes a comfort-noise frame
    // unless real audio was written within two intervals. The loop ends once this session is no
    // longer current or playing, or a write fails.
    private fun startIdlePlayoutKeepaliveLocked(session: PlayoutSession) {
        val keepalive = deviceCapabilityProfile.idlePlayoutKeepalive
        // With keepalive disabled no job is started, and idleKeepaliveJob stays null.
        if (!keepalive.enabled) {
            return
        }
        // Built once per session and reused for every keepalive write.
        val comfortNoiseFrame =
            createKeepalivePcmFrame(
                sizeBytes = session.codec.pcmFrameBytes,
                amplitude = keepalive.comfortNoiseAmplitude,
            )
        session.idleKeepaliveJob = scope.launch {
            idlePlayoutKeepaliveLoop(keepalive, session, comfortNoiseFrame)
        }
        Log.i(
            TAG,
            "idle playout keepalive enabled profile=${deviceCapabilityProfile.id} intervalMs=${keepalive.intervalMs} amplitude=${keepalive.comfortNoiseAmplitude.toInt()}",
        )
    }

    // Caller holds playoutMutex. playoutSession is cleared first so the keepalive loop's identity
    // check fails, then the keepalive is cancelled and the track and every decoder are released.
    private fun releasePlayoutLocked() {
        val session = playoutSession ?: return
        playoutSession = null
        session.idleKeepaliveJob?.cancel()
        session.idleKeepaliveJob = null
        runCatching {
            if (session.audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
                session.audioTrack.stop()
            }
        }
        session.streamStates.values.forEach { state ->
            state.decoder.release()
        }
        session.streamStates.clear()
        session.audioTrack.release()
        emitIdleAudioLevel()
    }

    // Sink exceptions are swallowed, so a failing consumer cannot break the capture loop or
    // playout.
    private fun emitWorkerEvent(event: NativeMediaWorkerEvent) {
        runCatching { workerEventSink(event) }
    }

    // Only Opus capture profiles are warmed; the warmup runs asynchronously, and its result string
    // or error is only logged.
    private fun prewarmCaptureCodec() {
        if (NativePTTCaptureCodecs.forProfile(deviceCapabilityProfile).codec != PTT_AUDIO_CODEC_OPUS) {
            return
        }
        scope.launch {
            runCatching {
                NativeOpusCodecWarmup.warmOnce(
                    config = deviceCapabilityProfile.opusCodecConfig,
                    useNativeBridge = deviceCapabilityProfile.useNativeOpusBridge,
                )
            }.onSuccess { result ->
                Log.i(TAG, result)
            }.onFailure { error ->
                Log.w(TAG, "Opus warmup failed profile=${deviceCapabilityProfile.id}: ${error.message}")
            }
        }
    }

    // Logs the first LOG_FIRST_FRAMES indexes, then only indexes divisible by LOG_EVERY_FRAMES.
    private fun maybeLogAudioLevel(
        direction: String,
        frameIndex: Long,
        channelId: String,
        attemptId: String,
        stats: NativeAudioLevelStats,
        duckMultiplier: Float,
    ) {
        if (frameIndex >= NativeAudioQualityProfile.LOG_FIRST_FRAMES && frameIndex % NativeAudioQualityProfile.LOG_EVERY_FRAMES != 0L) return
        Log.i(
            TAG,
            "audio level direction=$direction frame=$frameIndex channelId=$channelId attempt=$attemptId gain=${stats.appliedGain}x duck=$duckMultiplier inputRms=${stats.inputRms} outputRms=${stats.outputRms} inputPeak=${stats.inputPeak} outputPeak=${stats.outputPeak} limited=${stats.limitedSamples}/${stats.samples}",
        )
    }

    private fun maybeLogEncodeTiming(
        session: CaptureSession,
        frameIndex: Long,
        elapsedMs: Long,
    ) {
        // A frame counts as slow when encoding took longer than the frame lasts, for example 25 ms
        // for a 20 ms frame, and is then logged at WARN whatever its index.
        val isSlowFrame = elapsedMs > session.codec.frameDurationMs
        val periodicSample = frameIndex < ENCODE_TIMING_LOG_FIRST_FRAMES || frameIndex % ENCODE_TIMING_LOG_EVERY_FRAMES == 0L
        if (!isSlowFrame && !periodicSample) return
        val logPriority = if (isSlowFrame) Log.WARN else Log.INFO
        Log.println(
            logPriority,
            TAG,
            "encode timing codec=${session.codec.capabilitySummary()} frame=$frameIndex elapsed_ms=$elapsedMs budget_ms=${session.codec.frameDurationMs} profile=${deviceCapabilityProfile.id} channelId=${session.channelId} attempt=${session.attempt?.attemptId.orEmpty()}",
        )
    }

    private fun maybeEmitAudioLevel(
        direction: String,
        frameIndex: Long,
        stats: NativeAudioLevelStats,
        gainProfile: NativeAudioGainProfile,
    ) {
        // Only even frame indexes emit an event, which halves the event rate.
        if (frameIndex % AUDIO_LEVEL_EVENT_INTERVAL_FRAMES != 0L) return
        emitWorkerEvent(
            NativeMediaWorkerEvent.AudioLevelChanged(
                active = true,
                direction = direction,
                rms = stats.outputRms,
                peak = stats.outputPeak,
                targetRms = gainProfile.targetRms,
                noiseFloorRms = gainProfile.noiseFloorRms,
                sequence = audioLevelSequence.incrementAndGet(),
            ),
        )
    }

    // The idle event carries zero levels with the capture profile's targets, so level meters fall
    // back to rest.
    private fun emitIdleAudioLevel() {
        val gainProfile = effectiveCaptureGainProfile()
        emitWorkerEvent(
            NativeMediaWorkerEvent.AudioLevelChanged(
                active = false,
                direction = "idle",
                rms = 0,
                peak = 0,
                targetRms = gainProfile.targetRms,
                noiseFloorRms = gainProfile.noiseFloorRms,
                sequence = audioLevelSequence.incrementAndGet(),
            ),
        )
    }

    // Recomputed on every call from the current calibration settings.
    private fun effectiveCaptureGainProfile(): NativeAudioGainProfile {
        return NativeAudioCalibration.captureGainProfile(
            baseProfile = deviceCapabilityProfile.captureAudioGainProfile,
            settings = audioCalibrationSettingsProvider(),
        )
    }

    // Recomputed on every call, like the capture profile.
    private fun effectivePlayoutGainProfile(): NativeAudioGainProfile {
        return NativeAudioCalibration.playoutGainProfile(
            baseProfile = deviceCapabilityProfile.playoutAudioGainProfile,
            settings = audioCalibrationSettingsProvider(),
        )
    }

    private fun logCaptureStage(
        startedAtElapsedMs: Long,
        channelId: String,
        attempt: PttAttemptTrace?,
        captureCodec: NativePTTCaptureCodecSpec,
        stage: String,
    ) {
        // Elapsed time since the start of this capture, so successive stage logs show where
        // startup time goes.
        val elapsedMs = SystemClock.elapsedRealtime() - startedAtElapsedMs
        Log.i(
            TAG,
            "capture startup stage=$stage elapsed_ms=$elapsedMs profile=${deviceCapabilityProfile.id} channelId=$channelId attempt=${attempt?.attemptId.orEmpty()} effects=${deviceCapabilityProfile.enableCaptureAudioEffects} codec=${captureCodec.capabilitySummary()}",
        )
    }

    private fun logPreparedCaptureStage(
        startedAtElapsedMs: Long,
        channelId: String,
        captureCodec: NativePTTCaptureCodecSpec,
        stage: String,
    ) {
        val elapsedMs = SystemClock.elapsedRealtime() - startedAtElapsedMs
        Log.i(
            TAG,
            "capture precreate stage=$stage elapsed_ms=$elapsedMs profile=${deviceCapabilityProfile.id} channelId=$channelId effects=${deviceCapabilityProfile.enableCaptureAudioEffects} codec=${captureCodec.capabilitySummary()}",
        )
    }

    // Entry points of the stage loggers: with an attempt, the capture start log; without, the
    // precreate log.
    internal companion object {
        fun logCaptureStage(
            captureStartAtMs: Long,
            runtime: ExplicitNativePTTMediaRuntime,
            channelId: String,
            attempt: PttAttemptTrace?,
            captureCodec: NativePTTCaptureCodecSpec,
            stage: String,
        ) = runtime.logCaptureStage(captureStartAtMs, channelId, attempt, captureCodec, stage)

        fun logPreparedCaptureStage(
            captureStartAtMs: Long,
            runtime: ExplicitNativePTTMediaRuntime,
            channelId: String,
            captureCodec: NativePTTCaptureCodecSpec,
            stage: String,
        ) = runtime.logPreparedCaptureStage(captureStartAtMs, channelId, captureCodec, stage)
    }

    // Runs in the IO scope so microphone queries stay off the capture thread, which holds
    // frameBoundaryLock; micTelemetryLogged limits this to once per session.
    private fun logMicrophonesAsync(recorder: AudioRecord, audioSource: Int) {
        val audioSourceLabel = captureAudioSourceLabel(audioSource)
        scope.launch {
            NativeMicrophoneTelemetry.logAvailableMicrophones(audioManager)
            NativeMicrophoneTelemetry.logActiveMicrophones(recorder, audioSourceLabel)
        }
    }
}
