/*
 * Runs one AI voice session at a time over a WebSocket. start stops any earlier session, takes an
 * audio lease, publishes a connecting state and opens the socket; onOpen then starts microphone
 * capture. Binary frames are split into Ogg-Opus packets and queued for a downlink worker to play,
 * and text frames carry the AI session id or server errors. Handoff goes through lock and
 * activeSession: callbacks and coroutines check by identity that they still own the session before
 * acting. stop is the teardown path, releasing jobs, socket, track, decoder and lease and keeping
 * only the speaker choice.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.util.Log

import com.mellenor.realtimeptt.core.model.AudioSessionLease
import com.mellenor.realtimeptt.core.model.AudioSessionOwner
import com.mellenor.realtimeptt.core.model.AudioSessionRequest
import com.mellenor.realtimeptt.core.network.AndroidRuntimeEnvironment
import com.mellenor.realtimeptt.feature.ai.AiRealtimeContractSummary

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * AI voice over the socket that a realtime contract names: raw Opus packets go up while the
 * microphone is open, Ogg-Opus pages come down and are played. Mode "push_to_talk" captures while
 * the talk key is held and then asks for the reply with "finish"; mode "realtime_voice" captures
 * until stopped. One session is active at a time.
 */
class AndroidAiRealtimeRuntime internal constructor(
    context: Context,
    private val environment: AndroidRuntimeEnvironment,
    private val sessionStore: SessionStore,
    private val json: Json,
    private val audioSessionCoordinator: AndroidAudioSessionCoordinator,
    private val clientHeaders: Map<String, String> = emptyMap(),
    private val deviceDiagnostics: DeviceDiagnosticsRecorder? = null,
) {
    /**
     * Holds what one session owns, so stop can tear it down as a unit; other code compares it by
     * identity with activeSession to tell whether it is still current.
     */
    internal class ActiveAiRealtimeSession(
        val id: String,
        val mode: String,
        val contract: AiRealtimeContractSummary,
        val audioLease: AudioSessionLease,
    ) {
        /**
         * Assigned under the lock in start just before the session is published, so code that
         * reaches the session through activeSession finds the socket set.
         */
        @Volatile lateinit var webSocket: WebSocket
        /**
         * Each binary message is pushed here, and the packets it returns go straight into
         * downlinkPackets.
         */
        val packetizer = OggOpusPacketizer()
        /**
         * Unlimited capacity means trySend in the socket callback is never refused for lack of
         * room while the channel is open; onClosing and stop close it.
         */
        val downlinkPackets = Channel<OggOpusPacket>(Channel.UNLIMITED)
        val decoder = AiOpusDecoder(contract.outputSampleRate)
        var downlinkStreamCount = 0
        /**
         * Volatile because releasePushToTalk joins it and captureLoop polls its isActive from
         * other threads; it is set under the lock before the lazy job starts.
         */
        @Volatile var captureJob: Job? = null
        var downlinkJob: Job? = null
        var replyTimeoutJob: Job? = null
        /**
         * Created by the first played packet, so a session that gets no reply never opens a track;
         * stop stops and releases it.
         */
        var audioTrack: AudioTrack? = null
    }

    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others, and the IO dispatcher
     * hosts the blocking recorder reads, track writes and joins.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A read timeout of 0 disables OkHttp's read timeout, so a quiet socket is not dropped during
     * a long turn; the 15 s pings keep the link checked instead.
     */
    private val webSocketClient = applyAnetcallLegacyTlsTrustIfNeeded(OkHttpClient.Builder())
        .pingInterval(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * Guards activeSession, pushToTalkHeld and the socket assignment; it orders session handoff
     * between public calls and socket callbacks.
     */
    internal val lock = Any()
    internal val mutableState = MutableStateFlow(AiRealtimeRuntimeState())

    val state: StateFlow<AiRealtimeRuntimeState> = mutableState.asStateFlow()

    /**
     * Null when idle; set only in start and cleared only in stop, both under the lock.
     */
    @Volatile internal var activeSession: ActiveAiRealtimeSession? = null
        private set
    /**
     * True from the start of a push_to_talk session until release or stop; captureLoop checks it
     * before each frame.
     */
    @Volatile internal var pushToTalkHeld = false
        private set

    /**
     * Opens a push-to-talk session on the contract's socket; audio goes up until
     * releasePushToTalk.
     */
    fun startPushToTalk(contract: AiRealtimeContractSummary) {
        // Any running session is first stopped with reason "replaced".
        start("push_to_talk", contract)
    }

    /**
     * Ends capture, then sends "finish" so the server replies, and arms the reply timeout.
     */
    fun releasePushToTalk() {
        // Clearing the flag under the lock makes the capture loop's next condition check fail;
        // nothing happens if no session or a realtime_voice session is active.
        val session = synchronized(lock) {
            pushToTalkHeld = false
            activeSession?.takeIf { it.mode == "push_to_talk" }
        } ?: return
        // Launched because joining the capture job suspends.
        scope.launch {
            // The capture loop sees the released key within one frame and sends what it read.
            session.captureJob?.join()
            // A stop or a new session during the join means this socket is closed or no longer
            // current, so no finish is sent.
            if (synchronized(lock) { activeSession } !== session) return@launch
            sendControl(session, "finish")
            mutableState.update { it.copy(status = "waiting", sendingAudio = false) }
            session.replyTimeoutJob = scope.launch { pushToTalkReplyTimeout(session) }
        }
    }

    fun startRealtime(contract: AiRealtimeContractSummary) {
        start("realtime_voice", contract)
    }

    fun stopRealtime() {
        // finish is queued on the socket before stop closes it with code 1000.
        val session = synchronized(lock) { activeSession?.takeIf { it.mode == "realtime_voice" } } ?: return
        sendControl(session, "finish")
        stop("realtime_stopped")
    }

    /**
     * The choice is kept in state even when idle, and start applies it to the coordinator for the
     * next session.
     */
    fun setSpeakerEnabled(enabled: Boolean) {
        mutableState.update { it.copy(speakerEnabled = enabled) }
        if (activeSession != null) {
            audioSessionCoordinator.setVoiceCallSpeakerEnabled(enabled)
        }
    }

    /**
     * Closes the active session, if any, and returns the state to idle.
     */
    fun stop(reason: String) {
        // Taking and clearing activeSession inside the lock means a second concurrent stop finds
        // null and returns, and every identity check elsewhere fails from here on.
        val session = synchronized(lock) {
            val current = activeSession ?: return
            activeSession = null
            pushToTalkHeld = false
            current
        }
        session.replyTimeoutJob?.cancel()
        // Cancelling capture makes the loop's next isActive check fail; its finally block releases
        // the recorder and encoder.
        session.captureJob?.cancel()
        session.downlinkPackets.close()
        session.downlinkJob?.cancel()
        // 1000 is the normal WebSocket closure code; reason goes to the server as the close
        // reason.
        session.webSocket.close(1000, reason)
        session.audioTrack?.let { track ->
            runCatching { track.stop() }
            track.release()
        }
        session.decoder.release()
        audioSessionCoordinator.release(session.audioLease)
        // Resets every field to its default except the speaker choice.
        mutableState.update { AiRealtimeRuntimeState(speakerEnabled = it.speakerEnabled) }
        deviceDiagnostics?.recordOperational(
            eventType = "ai_realtime.session_stopped",
            payload = buildJsonObject {
                put("mode", session.mode)
                put("reason", reason)
            },
        )
    }

    private fun start(mode: String, contract: AiRealtimeContractSummary) {
        stop("replaced")
        // Any failure in this block, including the check calls, becomes an error state with code
        // ai.start_failed, using the failure's message when it has one.
        runCatching {
            check(contract.supportedByAndroid) { "AI realtime contract is not supported" }
            val token = sessionStore.currentToken()
            check(!token.isNullOrBlank()) { "authentication required" }
            val url = checkNotNull(buildWebSocketUrl(contract.websocketPath, token)) { "AI websocket URL is invalid" }
            val sessionId = UUID.randomUUID().toString()
            // The preemption callback stops only the session with this id, so a later session is
            // left running.
            val acquired = audioSessionCoordinator.acquire(
                AudioSessionRequest(owner = AudioSessionOwner.AiRealtime, key = sessionId, reason = mode),
                onPreempted = {
                    if (activeSession?.id == sessionId) {
                        stop("audio_preempted")
                    }
                },
            )
            val lease = acquired.lease
            // A denial that gives no reason is reported as audio_session_denied.
            check(acquired.granted && lease != null) { "AI audio is busy: ${acquired.denialReason ?: "audio_session_denied"}" }
            audioSessionCoordinator.setVoiceCallSpeakerEnabled(state.value.speakerEnabled)
            val session = ActiveAiRealtimeSession(sessionId, mode, contract, lease)
            mutableState.update {
                AiRealtimeRuntimeState(
                    status = "connecting",
                    mode = mode,
                    sessionId = sessionId,
                    speakerEnabled = it.speakerEnabled,
                    inputSampleRate = contract.inputSampleRate,
                    outputSampleRate = contract.outputSampleRate,
                )
            }
            val request = Request.Builder().url(url).addAnetcallHeaders(clientHeaders).build()
            // Listener callbacks take the lock, so they see the socket assigned.
            synchronized(lock) {
                session.webSocket = webSocketClient.newWebSocket(request, SessionListener(session))
                activeSession = session
                // A push_to_talk session starts with the key counted as held, so capture begins
                // once the socket opens.
                pushToTalkHeld = mode == "push_to_talk"
            }
            // The identity check keeps a replaced session's worker from stopping the session that
            // replaced it.
            session.downlinkJob = scope.launch {
                downlinkWorker(session)
                // The server ends the reply by closing the socket.
                if (synchronized(lock) { activeSession } === session) {
                    stop("downlink_finished")
                }
            }
            deviceDiagnostics?.recordOperational(
                eventType = "ai_realtime.session_started",
                payload = buildJsonObject { put("mode", mode) },
            )
        }.onFailure { error ->
            publishError(error, "ai.start_failed")
        }
    }

    private fun startCapture(session: ActiveAiRealtimeSession) {
        runCatching {
            val sampleRate = session.contract.inputSampleRate
            // One 20 ms frame of 16-bit mono PCM.
            val frameBytes = sampleRate / 50 * 2
            // At 16000 Hz, frameBytes is 16000 / 50 * 2 = 640, so the buffer is at least four
            // frames, 2560 bytes, or the platform minimum if that is larger.
            val minBuffer = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val audioRecord = AndroidAudioCompat.createVoiceCommunicationRecord(
                sampleRateHz = sampleRate,
                channelMask = AudioFormat.CHANNEL_IN_MONO,
                encoding = AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeBytes = maxOf(minBuffer, frameBytes * 4),
            )
            // The message lambda releases the recorder first, so a recorder that failed to
            // initialize is released before the exception is thrown.
            check(audioRecord.state == AudioRecord.STATE_INITIALIZED) {
                audioRecord.release()
                "AI AudioRecord is not initialized"
            }
            val encoder = AiOpusEncoder(sampleRate, session.contract.maxAudioBytesPerMessage)
            val job = synchronized(lock) {
                // Capture is skipped if the session was replaced while the socket was opening, or
                // the key was released before onOpen; the recorder and encoder are then released
                // here.
                if (activeSession !== session || (session.mode == "push_to_talk" && !pushToTalkHeld)) {
                    null
                } else {
                    // Lazy, so captureJob is set before the loop first reads it.
                    scope.launch(start = CoroutineStart.LAZY) {
                        captureLoop(frameBytes, audioRecord, session, encoder)
                    }.also { session.captureJob = it }
                }
            }
            if (job == null) {
                audioRecord.release()
                encoder.release()
            } else {
                job.start()
            }
        }.onFailure { error ->
            publishError(error, "ai.capture_failed")
        }
    }

    /**
     * Decodes one packet into zero or more PCM chunks and writes each with blocking writes, so the
     * caller is paced by playback; playingAudio is set on the first chunk written.
     */
    internal fun playDownlinkPacket(session: ActiveAiRealtimeSession, payload: ByteArray) {
        val track = session.audioTrack ?: createPlaybackTrack(session.contract.outputSampleRate).also {
            session.audioTrack = it
        }
        for (pcm in session.decoder.decode(payload)) {
            if (!state.value.playingAudio) {
                mutableState.update { it.copy(playingAudio = true) }
            }
            AndroidAudioCompat.writeBlocking(track, pcm, 0, pcm.size)
        }
    }

    private fun createPlaybackTrack(sampleRate: Int): AudioTrack {
        val minBuffer = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val track = AndroidAudioCompat.createStreamingTrack(
            sampleRateHz = sampleRate,
            channelMask = AudioFormat.CHANNEL_OUT_MONO,
            encoding = AudioFormat.ENCODING_PCM_16BIT,
            bufferSizeBytes = maxOf(minBuffer, sampleRate / 50 * 2 * 4),
            usage = AudioAttributes.USAGE_VOICE_COMMUNICATION,
            contentType = AudioAttributes.CONTENT_TYPE_SPEECH,
            lowLatency = false,
        )
        check(track.state == AudioTrack.STATE_INITIALIZED) {
            track.release()
            "AI AudioTrack is not initialized"
        }
        track.play()
        return track
    }

    internal fun sendControl(session: ActiveAiRealtimeSession, type: String) {
        // Sends a text frame such as {"type":"finish"}; the Boolean that send returns is ignored.
        session.webSocket.send(buildJsonObject { put("type", type) }.toString())
    }

    internal fun publishError(throwable: Throwable, fallbackCode: String) {
        // A blank or missing message falls back to the code, so a server error with an empty
        // message shows ai.server_error.
        val message = throwable.message?.takeIf { it.isNotBlank() } ?: fallbackCode
        Log.w(TAG, "AI realtime error code=$fallbackCode message=$message", throwable)
        mutableState.update { it.copy(status = "error", errorMessage = message) }
        deviceDiagnostics?.recordOperational(
            eventType = "ai_realtime.error",
            severity = "warn",
            payload = buildJsonObject {
                put("code", fallbackCode)
                put("message", message)
            },
        )
    }

    private fun buildWebSocketUrl(path: String, token: String): String? {
        val base = environment.websocketUrl
            .replaceFirst("wss://", "https://")
            .replaceFirst("ws://", "http://")
            .toHttpUrlOrNull() ?: return null
        // The contract's path replaces the configured one on the same host.
        return base.resolve(path)?.newBuilder()
            ?.addQueryParameter("access_token", token)
            ?.build()
            ?.toString()
            ?.replaceFirst("https://", "wss://")
            ?.replaceFirst("http://", "ws://")
    }

    /**
     * Bound to one session; every callback except onClosing first checks that session is still
     * active, so events from a replaced socket are dropped.
     */
    private inner class SessionListener(private val session: ActiveAiRealtimeSession) : WebSocketListener() {
        private fun isActive(): Boolean = synchronized(lock) { activeSession === session }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            if (isActive()) {
                startCapture(session)
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (!isActive()) return
            for (packet in session.packetizer.push(bytes.toByteArray())) {
                session.downlinkPackets.trySend(packet)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (!isActive()) return
            // Text that is not a JSON object is ignored.
            val event = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
            event["ai_session_id"]?.jsonPrimitive?.contentOrNull?.let { aiSessionId ->
                mutableState.update { it.copy(aiSessionId = aiSessionId) }
            }
            if (event["type"]?.jsonPrimitive?.contentOrNull == "error") {
                publishError(
                    IllegalStateException(event["message"]?.jsonPrimitive?.contentOrNull.orEmpty()),
                    "ai.server_error",
                )
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the server's close with a normal close of its own.
            webSocket.close(1000, null)
            // Playback drains what has arrived, then the session stops.
            session.downlinkPackets.close()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (!isActive()) return
            // stop runs first because it resets state to idle; publishError afterwards leaves the
            // error status visible.
            stop("websocket_failed")
            publishError(t, "ai.websocket_failed")
        }
    }

    private companion object {
        const val TAG = "AndroidAiRealtimeRuntime"
    }
}

/**
 * Builds each short from a byte pair, low byte first; bytes 0x34, 0x12 give 0x1234 and 0xFF, 0xFF
 * give -1. Stops when fewer than two of the length bytes remain, so an odd trailing byte is
 * skipped, or when target is full.
 */
internal fun littleEndianToShorts(
    source: ByteArray,
    length: Int,
    target: ShortArray,
) {
    var sourceIndex = 0
    var targetIndex = 0
    while (sourceIndex + 1 < length && targetIndex < target.size) {
        val low = source[sourceIndex].toInt() and 0xff
        val high = source[sourceIndex + 1].toInt() shl 8
        target[targetIndex] = (high or low).toShort()
        sourceIndex += 2
        targetIndex += 1
    }
}

/**
 * Writes each short as two bytes, low byte first; -2 becomes 0xFE, 0xFF. Stops after length shorts
 * or when target has fewer than two bytes left.
 */
internal fun shortsToLittleEndian(
    source: ShortArray,
    length: Int,
    target: ByteArray,
) {
    var sourceIndex = 0
    var targetIndex = 0
    while (sourceIndex < length && targetIndex + 1 < target.size) {
        val value = source[sourceIndex].toInt()
        target[targetIndex] = (value and 0xff).toByte()
        target[targetIndex + 1] = ((value ushr 8) and 0xff).toByte()
        sourceIndex += 1
        targetIndex += 2
    }
}
