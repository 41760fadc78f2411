/*
 * Runs the emergency SOS feature. It keeps an authenticated websocket open to the emergency
 * endpoint and starts an SOS through the REST API. For an outbound SOS it records the microphone,
 * encodes the audio as Opus and sends each packet over the socket as a base64 frame. Inbound
 * frames are decoded and played. Connection bookkeeping is launched on a single-thread control
 * dispatcher. Capture and playout run on an IO scope, each guarded by its own mutex. A generation
 * counter and a socket identity check make callbacks from a replaced socket do nothing. Callers
 * bind a session first, and then triggerSos can run the whole start sequence.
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
import android.os.SystemClock
import android.util.Base64
import android.util.Log

import androidx.core.content.ContextCompat

import com.mellenor.realtimeptt.core.network.AndroidRuntimeEnvironment
import com.mellenor.realtimeptt.core.network.ApiException
import com.mellenor.realtimeptt.core.network.EmergencyAudioFrameDto
import com.mellenor.realtimeptt.core.network.EmergencyEventDto
import com.mellenor.realtimeptt.core.network.EmergencyWsClientMessageDto
import com.mellenor.realtimeptt.core.network.EmergencyWsEnvelopeDto
import com.mellenor.realtimeptt.core.network.LocationFixRequestDto
import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.StartEmergencySosRequestDto
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.feature.auth.AuthSessionState

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlinx.serialization.json.Json

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * HTTP statuses treated as expired authentication, both for ApiException failures from the REST
 * API and for a rejected websocket handshake; either one ends the session instead of retrying.
 */
internal val EMERGENCY_AUTH_EXPIRED_HTTP_CODES = setOf(401, 403)

/**
 * Repeats blocking reads until the buffer is full. A negative result is returned unchanged as an
 * error code, and a zero read returns the bytes gathered so far. For example, reads of 1000 and
 * then 920 into a 1920-byte buffer return 1920, while 1000 and then 0 return 1000; the capture
 * loop stops on any result of 0 or less.
 */
internal fun readFullEmergencyPcmFrame(
  recorder: AudioRecord,
  buffer: ByteArray,
): Int {
  // Doubles as the write offset, so each partial read is appended after the bytes already read.
  var totalRead = 0
  while (totalRead < buffer.size) {
    val read = AndroidAudioCompat.readBlocking(
      recorder,
      buffer,
      totalRead,
      buffer.size - totalRead,
    )
    when {
      read < 0 -> {
        Log.w("EmergencySosRuntime", "Emergency AudioRecord read failed code=$read")
        return read
      }
      read == 0 -> return totalRead
      else -> totalRead += read
    }
  }
  return totalRead
}

/**
 * When deviceActions or locationProvider is null, an SOS still starts, just without device actions
 * or a location fix.
 */
class EmergencySosRuntime(
    context: Context,
    private val api: RealtimeApiService,
    private val sessionStore: SessionStore,
    private val json: Json,
    private val environment: AndroidRuntimeEnvironment,
    private val deviceCapabilityProfile: DeviceCapabilityProfile = DeviceCapabilityProfileResolver.resolve(),
    internal val deviceActions: EmergencySosDeviceActions? = null,
    /** Live location source. */
    private val locationProvider: AndroidGnssLocationProvider? = null,
    private val clientHeaders: Map<String, String> = emptyMap(),
) {
    /**
     * Application context, used for string lookups, permission checks and system services for the
     * life of the runtime.
     */
    internal val appContext = context.applicationContext
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val alertTonePlayer = EmergencyAlertTonePlayer(appContext)
    /**
     * One daemon thread: coroutines launched on scope run one at a time, so the bookkeeping fields
     * they change are touched by a single thread, and the thread does not keep the process alive.
     */
    private val controlDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "EmergencySosRuntime").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    /**
     * SupervisorJob so that one failing child coroutine does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + controlDispatcher)
    /**
     * Audio reads and writes block, so capture, playout and media teardown run on the IO
     * dispatcher, separate from the control thread.
     */
    internal val mediaScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * OkHttp pings every 15 s to keep the socket alive and to detect a dead peer; a read timeout
     * of 0 disables the read timeout, so a quiet socket between events is not dropped.
     */
    private val webSocketClient = applyAnetcallLegacyTlsTrustIfNeeded(OkHttpClient.Builder())
        .pingInterval(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * Guards captureSession; every method ending in Locked that touches capture must be called
     * while holding this mutex.
     */
    internal val captureMutex = Mutex()
    /**
     * Guards playoutSession, including decoding and AudioTrack writes.
     */
    private val playoutMutex = Mutex()
    internal val mutableState = MutableStateFlow(EmergencySosState())

    val state: StateFlow<EmergencySosState> = mutableState.asStateFlow()

    internal var authSession: AuthSessionState? = null
    /**
     * Volatile because OkHttp listener threads and the capture loop on IO read it, while the
     * control thread writes it.
     */
    @Volatile internal var webSocket: WebSocket? = null
    /**
     * Incremented on each connection attempt; each listener captures its own value to compare
     * later.
     */
    @Volatile private var webSocketGeneration: Long = 0L
    private var reconnectJob: Job? = null
    /**
     * Completed when the server sends emergency_ready, or completed exceptionally when that socket
     * fails or closes.
     */
    private var readySignal: CompletableDeferred<Unit>? = null
    private var localClearJob: Job? = null
    private var captureSession: EmergencyCaptureSession? = null
    private var playoutSession: EmergencyPlayoutSession? = null
    /**
     * elapsedRealtime of the last trigger that passed the debounce check.
     */
    private var lastTriggerAtMs = 0L
    /**
     * Token seen at the last bind; compared so that a changed token forces a reconnect.
     */
    private var boundToken: String? = null

    fun bindSession(session: AuthSessionState) {
        scope.launch {
            // Compares against the previous session before it is overwritten below. A changed
            // token or session id forces a reconnect even if a socket is open.
            // The session state carries no token, so the stored token is compared instead.
            val token = sessionStore.currentToken()
            val sameIdentity = authSession?.authenticated == true &&
                authSession?.email == session.email &&
                authSession?.sessionId == session.sessionId &&
                boundToken == token
            authSession = session
            boundToken = token
            // An unauthenticated session tears down the socket, the audio and the state.
            if (!session.authenticated) {
                disconnectInternal()
                return@launch
            }
            // A socket that is still connecting also counts, because connectEmergency sets
            // webSocket before it opens.
            if (sameIdentity && webSocket != null) {
                return@launch
            }
            connectEmergency("bind_session")
        }
    }

    /**
     * Runs on the control thread and does nothing until a session is bound. Checks in order: a
     * blank channel, the 1.5 s debounce, an SOS already going out. It then connects if needed,
     * waits briefly for readiness and starts the SOS over REST. On success it applies the returned
     * event at once, then starts device actions and microphone capture.
     */
    fun triggerSos(channelId: String) {
        scope.launch {
            val session = authSession ?: return@launch
            if (channelId.isBlank()) {
                updateState { it.copy(notice = appContext.getString(R.string.emergency_sos_no_active_channel)) }
                return@launch
            }
            // Example: triggers at 10000 and 11200 ms give 1200 < 1500, so the second is ignored.
            // The timestamp is recorded before the active check, so an ignored trigger while
            // active also restarts the window.
            val now = SystemClock.elapsedRealtime()
            if (now - lastTriggerAtMs < SOS_TRIGGER_DEBOUNCE_MS) {
                Log.i(TAG, "Ignored duplicate SOS trigger channelId=$channelId")
                return@launch
            }
            lastTriggerAtMs = now
            if (state.value.active && state.value.outbound) {
                Log.i(TAG, "Ignored SOS trigger because outbound SOS is already active")
                return@launch
            }
            // connectEmergency returns at once; the socket opens asynchronously.
            if (webSocket == null) {
                connectEmergency()
            }
            // Waits at most 600 ms; if it times out, the SOS starts anyway over REST.
            waitForEmergencyReady()
            runCatching {
                val location = emergencyLocationFixOrNull(session)
                api.startEmergencySos(
                    StartEmergencySosRequestDto(
                        channelId = channelId,
                        durationMs = SOS_DURATION_MS,
                        location = location,
                    ),
                ).requireData(json)
            }.onSuccess { started ->
                applyEmergencyEvent(started.event, session.sessionId)
                deviceActions?.start(session, started.sosId, started.channelId, started.durationMs)
                startEmergencyCapture(started.sosId, started.channelId, started.durationMs)
            }.onFailure { throwable ->
                if (throwable.isAuthExpiredError()) {
                    expireAuthSession("trigger_sos_auth_expired", throwable)
                } else {
                    // Failures other than expired auth become a user-facing notice, with the retry
                    // string as the fallback message.
                    updateState {
                        it.copy(
                            notice = appContext.productSafeErrorMessage(
                                throwable,
                                ProductErrorContext.EMERGENCY,
                                R.string.emergency_sos_start_retry,
                            ),
                        )
                    }
                }
            }
        }
    }

    // Takes one location fix with a short timeout when an SOS starts; null without a location source, without permission or on failure.
    private suspend fun emergencyLocationFixOrNull(
        session: AuthSessionState,
    ): LocationFixRequestDto? {
        val provider = locationProvider ?: return null
        // A location fix is taken only if the session advertises the gps_location feature.
        if (!session.hasFeature("gps_location")) {
            return null
        }
        if (!provider.hasLocationPermission()) return null
        // Failures are logged at info level and turn into null, so a missing fix never blocks the
        // SOS request.
        return runCatching {
            provider.toLocationFixRequest(provider.currentFix(timeoutMs = SOS_LOCATION_TIMEOUT_MS))
        }.onFailure { error ->
            Log.i(TAG, "Emergency SOS started without location: ${error.message}")
        }.getOrNull()
    }

    /**
     * Opens the emergency websocket unless one already exists. If no token is in memory, it tries
     * to reload the persisted session on the control thread and then calls itself again with the
     * reason suffixed: "normal" becomes "normal_token_recovered". If no token can be recovered,
     * the session is expired.
     */
    internal fun connectEmergency(reason: String = "normal") {
        val token = sessionStore.currentToken()
        if (token.isNullOrBlank()) {
            scope.launch {
                if (recoverCachedTokenForRuntime("connectEmergency_$reason")) {
                    connectEmergency("${reason}_token_recovered")
                } else {
                    expireAuthSession("connectEmergency_missing_token")
                }
            }
            return
        }

        // Cancels a pending reconnect before the existing-socket check, so a scheduled reconnect
        // cannot fire after this direct call.
        reconnectJob?.cancel()
        reconnectJob = null
        if (webSocket != null) {
            return
        }

        val url = buildEmergencyWebSocketUrl(token)
        // An invalid URL leaves the status disconnected and schedules no reconnect.
        if (url == null) {
            Log.e(TAG, "Emergency websocket URL is invalid")
            updateState { it.copy(websocketStatus = "disconnected", notice = "") }
            return
        }

        val request = Request.Builder().url(url).addAnetcallHeaders(clientHeaders).build()
        // The generation is bumped before the socket is created, so callbacks from any earlier
        // socket fail isCurrentSocket.
        val generation = ++webSocketGeneration
        // A fresh deferred for each connection; waitForEmergencyReady awaits whichever one is
        // current.
        val ready = CompletableDeferred<Unit>()
        readySignal = ready
        updateState { it.copy(websocketStatus = "connecting") }
        Log.i(TAG, "connectEmergency generation=$generation reason=$reason")
        // Assigned synchronously, so a second connect call made before onOpen sees a socket and
        // returns.
        webSocket = webSocketClient.newWebSocket(
            request,
            object : WebSocketListener() {
                // Called on an OkHttp thread and hops to the control thread. A socket that was
                // replaced in the meantime is closed with the normal closure code. The status
                // becomes open, and the notice is cleared unless an SOS is active.
                override fun onOpen(targetWebSocket: WebSocket, response: Response) {
                    scope.launch {
                        if (!isCurrentSocket(targetWebSocket, generation)) {
                            targetWebSocket.close(1000, "stale_open")
                            return@launch
                        }
                        updateState {
                            it.copy(
                                websocketStatus = "open",
                                notice = if (it.active) it.notice else "",
                            )
                        }
                    }
                }

                // Called on an OkHttp thread. Events and the ready message are moved to the
                // control thread, while audio frames go straight to handleEmergencyAudioFrame,
                // which queues them on mediaScope. Unknown kinds are ignored and parse errors are
                // only logged.
                override fun onMessage(targetWebSocket: WebSocket, text: String) {
                    if (!isCurrentSocket(targetWebSocket, generation)) {
                        return
                    }
                    runCatching {
                        json.decodeFromString(EmergencyWsEnvelopeDto.serializer(), text)
                    }.onSuccess { envelope ->
                        when (envelope.kind) {
                            "emergency_ready" -> scope.launch {
                                if (!isCurrentSocket(targetWebSocket, generation)) {
                                    return@launch
                                }
                                updateState {
                                    it.copy(
                                        websocketStatus = "open",
                                        notice = if (it.active) it.notice else "",
                                    )
                                }
                                // Releases any triggerSos waiting in waitForEmergencyReady.
                                ready.complete(Unit)
                            }
                            "emergency_event" -> {
                                // An envelope without its event returns from onMessage without any
                                // effect.
                                val event = envelope.emergencyEvent ?: return
                                scope.launch {
                                    if (!isCurrentSocket(targetWebSocket, generation)) {
                                        return@launch
                                    }
                                    // The current session id decides outbound or inbound; with no
                                    // bound session the id is empty, so every SOS counts as
                                    // inbound.
                                    applyEmergencyEvent(event, authSession?.sessionId.orEmpty())
                                }
                            }
                            "emergency_audio_frame" -> {
                                val frame = envelope.emergencyAudioFrame ?: return
                                if (isCurrentSocket(targetWebSocket, generation)) {
                                    handleEmergencyAudioFrame(frame)
                                }
                            }
                        }
                    }.onFailure { error ->
                        Log.w(TAG, "Failed to parse emergency websocket payload: ${error.message}")
                    }
                }

                override fun onFailure(
                    targetWebSocket: WebSocket,
                    throwable: Throwable,
                    response: Response?,
                ) {
                    // The response body is read for the log line only.
                    val body = response?.body?.string().orEmpty()
                    Log.w(TAG, "Emergency websocket failed http=${response?.code ?: 0} response=$body", throwable)
                    scope.launch {
                        if (!isCurrentSocket(targetWebSocket, generation)) {
                            return@launch
                        }
                        // An auth-rejecting HTTP status ends the session instead of reconnecting.
                        if (response?.code in EMERGENCY_AUTH_EXPIRED_HTTP_CODES) {
                            expireAuthSession("emergency_websocket_auth_expired_${response?.code}", throwable)
                            return@launch
                        }
                        // Clears the socket and the ready signal so the next connect builds new
                        // ones. Failing the deferred wakes any waiter, capture stops because
                        // frames would have nowhere to go, and a reconnect is scheduled.
                        webSocket = null
                        readySignal = null
                        ready.completeExceptionally(throwable)
                        captureMutex.withLock { stopCaptureLocked() }
                        updateState { it.copy(websocketStatus = "disconnected", notice = "") }
                        scheduleReconnect()
                    }
                }

                override fun onClosed(targetWebSocket: WebSocket, code: Int, reason: String) {
                    scope.launch {
                        if (!isCurrentSocket(targetWebSocket, generation)) {
                            return@launch
                        }
                        // Same teardown as onFailure. A socket closed by disconnectInternal was
                        // already set to null, so its onClosed fails the current-socket check and
                        // does not reconnect.
                        webSocket = null
                        readySignal = null
                        ready.completeExceptionally(IllegalStateException("Emergency websocket closed"))
                        captureMutex.withLock { stopCaptureLocked() }
                        updateState { it.copy(websocketStatus = "disconnected", notice = "") }
                        scheduleReconnect()
                    }
                }
            },
        )
    }

    /**
     * Returns at once if no connection attempt exists or the status is already open. onOpen sets
     * open before the ready message arrives, so an opened socket is not waited on. Otherwise it
     * waits up to 600 ms, and a timeout or a failed socket is logged and ignored.
     */
    private suspend fun waitForEmergencyReady() {
        val signal = readySignal ?: return
        if (state.value.websocketStatus == "open") {
            return
        }
        runCatching {
            withTimeout(EMERGENCY_READY_WAIT_MS) {
                signal.await()
            }
        }.onFailure { error ->
            Log.w(TAG, "Emergency websocket ready wait skipped: ${error.message}")
        }
    }

    /**
     * Keeps at most one pending reconnect, and only while authenticated. After the 2 s delay it
     * checks again, because a sign-out or a direct connect may have happened in between.
     */
    internal fun scheduleReconnect() {
        if (reconnectJob?.isActive == true || authSession?.authenticated != true) {
            return
        }
        reconnectJob = scope.launch {
            delay(RECONNECT_DELAY_MS)
            if (webSocket == null && authSession?.authenticated == true) {
                connectEmergency("scheduled_reconnect")
            }
        }
    }

    /**
     * The socket is set to null right after close, so its close callback is treated as stale.
     * Capture and playout are released on mediaScope under their mutexes, so they finish after
     * this returns. The state is replaced with a default, which also resets revision to 0.
     */
    internal fun disconnectInternal() {
        reconnectJob?.cancel()
        reconnectJob = null
        localClearJob?.cancel()
        localClearJob = null
        webSocket?.close(1000, "sign-out")
        webSocket = null
        readySignal = null
        mediaScope.launch {
            captureMutex.withLock { stopCaptureLocked() }
            playoutMutex.withLock { releasePlayoutLocked() }
        }
        deviceActions?.stop()
        alertTonePlayer.stop()
        mutableState.value = EmergencySosState()
    }

    private fun buildEmergencyWebSocketUrl(token: String): String? {
        val wsUrl = environment.websocketUrl
            .replaceFirst("wss://", "https://")
            .replaceFirst("ws://", "http://")
        val httpUrl = wsUrl.toHttpUrlOrNull() ?: return null
        return httpUrl.newBuilder()
            .encodedPath("/ws/emergency")
            .addQueryParameter("access_token", token)
            .build()
            .toString()
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
    }

    /**
     * Both the object identity and the generation must match the current values.
     */
    internal fun isCurrentSocket(
        candidate: WebSocket,
        generation: Long,
    ): Boolean {
        return webSocket === candidate && webSocketGeneration == generation
    }

    private fun Throwable.isAuthExpiredError(): Boolean {
        return this is ApiException && EMERGENCY_AUTH_EXPIRED_HTTP_CODES.contains(httpCode)
    }

    /**
     * Returns true at once if a token is already in memory. Otherwise it reads the persisted
     * session on IO; a read failure gives null and therefore false.
     */
    private suspend fun recoverCachedTokenForRuntime(reason: String): Boolean {
        if (!sessionStore.currentToken().isNullOrBlank()) {
            return true
        }
        val stored = withContext(Dispatchers.IO) {
            runCatching { sessionStore.read() }
                .onFailure { error ->
                    Log.w(TAG, "Runtime token reload failed reason=$reason error=${error.message}")
                }
                .getOrNull()
        }
        val recovered = !stored?.token.isNullOrBlank()
        if (recovered) {
            Log.i(TAG, "Runtime token recovered from persisted session reason=$reason sessionId=${stored?.sessionId.orEmpty()}")
        } else {
            Log.w(TAG, "Runtime token missing reason=$reason authenticated=${authSession?.authenticated == true}")
        }
        return recovered
    }

    /**
     * Does nothing when there is neither a session nor a token, so repeated failures expire the
     * session only once. After disconnectInternal resets the state, the sign-in notice is applied
     * on top of it.
     */
    internal suspend fun expireAuthSession(
        reason: String,
        error: Throwable? = null,
    ) {
        if (authSession == null && sessionStore.currentToken().isNullOrBlank()) {
            return
        }
        Log.w(TAG, "Runtime auth expired reason=$reason message=${error?.message.orEmpty()}")
        authSession = null
        withContext(Dispatchers.IO) {
            runCatching { sessionStore.clear() }
                .onFailure { clearError ->
                    Log.w(TAG, "Failed to clear expired session: ${clearError.message}")
                }
        }
        disconnectInternal()
        updateState {
            it.copy(
                websocketStatus = "disconnected",
                notice = appContext.getString(R.string.error_sign_in_required),
            )
        }
    }

    /**
     * A started event is outbound only when its actor session matches a non-blank local id. The
     * inbound tone plays only for an SOS that is not already shown, so a second started event for
     * the same sosId, such as the REST result followed by its websocket copy, updates the state
     * silently. Every started event restarts the local clear timer.
     */
    internal fun applyEmergencyEvent(event: EmergencyEventDto, localSessionId: String) {
        when (event.type) {
            "emergency.sos.started" -> {
                val outbound = event.actorSessionId == localSessionId && localSessionId.isNotBlank()
                val sameActiveSos = state.value.active && state.value.sosId == event.sosId
                // Label fallback: display name, then handle, then the literal "SOS".
                val actorLabel = event.actorDisplayName.ifBlank { event.actorHandle.ifBlank { "SOS" } }
                if (!outbound && !sameActiveSos) {
                    alertTonePlayer.playInboundSosAlert()
                }
                updateState {
                    it.copy(
                        active = true,
                        outbound = outbound,
                        inbound = !outbound,
                        sosId = event.sosId,
                        channelId = event.channelId,
                        actorLabel = actorLabel,
                        expiresAt = event.expiresAt,
                        durationMs = event.durationMs,
                        notice = if (outbound) {
                            appContext.getString(R.string.emergency_sos_broadcasting)
                        } else {
                            appContext.getString(R.string.emergency_sos_from, actorLabel)
                        },
                    )
                }
                scheduleLocalClear(event.sosId, event.durationMs)
            }
            "emergency.sos.ended" -> {
                // An ended event for a different or already cleared SOS is ignored.
                if (state.value.sosId == event.sosId) {
                    mediaScope.launch { captureMutex.withLock { stopCaptureLocked() } }
                    deviceActions?.stop()
                    alertTonePlayer.stop()
                    updateState {
                        it.copy(
                            active = false,
                            outbound = false,
                            inbound = false,
                            sosId = "",
                            channelId = "",
                            actorLabel = "",
                            expiresAt = "",
                            durationMs = 0L,
                            notice = appContext.getString(R.string.emergency_sos_ended),
                        )
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Backstop in case no ended event arrives. Example: durationMs 6000 clears after 6000 + 1500 =
     * 7500 ms, and only if that same sosId is still current.
     */
    private fun scheduleLocalClear(sosId: String, durationMs: Long) {
        localClearJob?.cancel()
        localClearJob = scope.launch {
            // Zero or negative durations still wait 1 s, so a clear is never immediate. The grace
            // period leaves the server's ended event time to arrive first.
            delay(durationMs.coerceAtLeast(1000L) + LOCAL_CLEAR_GRACE_MS)
            if (state.value.sosId != sosId) {
                return@launch
            }
            mediaScope.launch {
                captureMutex.withLock { stopCaptureLocked() }
                playoutMutex.withLock { releasePlayoutLocked() }
            }
            deviceActions?.stop()
            updateState {
                it.copy(
                    active = false,
                    outbound = false,
                    inbound = false,
                    sosId = "",
                    channelId = "",
                    actorLabel = "",
                    expiresAt = "",
                    durationMs = 0L,
                    notice = appContext.getString(R.string.emergency_sos_ended),
                )
            }
        }
    }

    /**
     * Replaces any running capture, then stops it after the duration, at least 1 s. The stop
     * applies only if that SOS still owns the capture, so a newer SOS is not cut short.
     */
    private fun startEmergencyCapture(sosId: String, channelId: String, durationMs: Long) {
        mediaScope.launch {
            captureMutex.withLock {
                stopCaptureLocked()
                startCaptureLocked(sosId, channelId)
            }
            delay(durationMs.coerceAtLeast(1000L))
            captureMutex.withLock {
                if (captureSession?.sosId == sosId) {
                    stopCaptureLocked()
                }
            }
        }
    }

    /**
     * Caller must hold captureMutex. Without RECORD_AUDIO it only sets a notice and creates no
     * session; the SOS itself stays active.
     */
    private fun startCaptureLocked(sosId: String, channelId: String) {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            updateState {
                it.copy(notice = appContext.getString(R.string.emergency_sos_microphone_permission_required))
            }
            return
        }

        applyCaptureAudioParameters("start_emergency_capture")
        val minBuffer = AudioRecord.getMinBufferSize(
            NativeOpusCodec.SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        // Fails before any encoder or recorder exists, so nothing needs to be released.
        check(minBuffer > 0) { "AudioRecord minimum buffer is invalid: $minBuffer" }
        // At least four 20 ms frames (1920 bytes each)
        val bufferBytes = maxOf(minBuffer, 7680)
        val encoder = NativeOpusCodec.createEncoder(
            config = deviceCapabilityProfile.opusCodecConfig,
            useNativeBridge = deviceCapabilityProfile.useNativeOpusBridge,
        )
        val recorder = AndroidAudioCompat.createAudioRecord(
            audioSource = deviceCapabilityProfile.captureAudioSource,
            sampleRateHz = NativeOpusCodec.SAMPLE_RATE_HZ,
            channelMask = AudioFormat.CHANNEL_IN_MONO,
            encoding = AudioFormat.ENCODING_PCM_16BIT,
            bufferSizeBytes = bufferBytes,
        )
        // check runs this lambda only on failure, releasing the encoder and recorder before the
        // IllegalStateException is thrown.
        check(recorder.state == AudioRecord.STATE_INITIALIZED) {
            encoder.release()
            recorder.release()
            "Emergency AudioRecord is not initialized"
        }
        val emergencyAudioEffects = NativeCaptureAudioEffects.create(
            audioSessionId = recorder.audioSessionId,
            enabled = deviceCapabilityProfile.enableCaptureAudioEffects,
        )
        recorder.startRecording()
        // The effects are created by now, so a failure here releases them too.
        check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            emergencyAudioEffects.release()
            encoder.release()
            recorder.release()
            "Emergency AudioRecord did not enter RECORDING state"
        }
        // The loop runs as its own job on mediaScope and outlives this locked block;
        // stopCaptureLocked cancels it through session.job.
        captureSession = EmergencyCaptureSession(
            sosId = sosId,
            channelId = channelId,
            recorder = recorder,
            encoder = encoder,
            effects = emergencyAudioEffects,
        ).also { session ->
            session.job = mediaScope.launch {
                runCaptureLoop(session)
            }
        }
        // Communication mode is set only for profiles that ask for it; stopCaptureLocked always
        // resets the mode to normal.
        if (deviceCapabilityProfile.setCommunicationModeForCapture) {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        updateState {
            it.copy(notice = appContext.getString(R.string.emergency_sos_microphone_active))
        }
        Log.i(
            TAG,
            "Emergency capture started sosId=$sosId channelId=$channelId profile=${deviceCapabilityProfile.id} codec=${
                NativeOpusCodec.capabilitySummary(deviceCapabilityProfile.opusCodecConfig, deviceCapabilityProfile.useNativeOpusBridge)
            }",
        )
    }

    /**
     * Reads a PCM frame, encodes it with a timestamp taken from the frame index and sends each
     * packet it produces. With 20 ms frames, index 50 gives 50 × 20 × 1000 = 1,000,000 µs. The
     * loop ends on cancellation, when the recorder leaves recording, on a read of 0 or less, or on
     * an encode failure or null result.
     */
    private suspend fun runCaptureLoop(session: EmergencyCaptureSession) {
        // One 20 ms PCM frame of 48 kHz mono 16-bit
        val pcmBuffer = ByteArray(NativeOpusCodec.PCM_FRAME_BYTES)
        try {
            while (coroutineContext.isActive && session.recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                coroutineContext.ensureActive()
                val read = readFullEmergencyPcmFrame(session.recorder, pcmBuffer)
                if (read <= 0) {
                    break
                }
                // The frame index advances even if encoding then fails; a failure or a null result
                // ends the loop.
                val encoded = runCatching {
                    val frameIndex = session.nextPcmFrameIndex
                    session.nextPcmFrameIndex = frameIndex + 1
                    session.encoder.encode(
                        pcm = pcmBuffer,
                        length = NativeOpusCodec.PCM_FRAME_BYTES,
                        presentationTimeUs = frameIndex * NativeOpusCodec.FRAME_DURATION_MS * 1000L,
                    )
                }.onFailure { error ->
                    Log.w(TAG, "Emergency Opus encode failed: ${error.message}")
                }.getOrNull() ?: break
                // One PCM frame may give zero or more packets; sequence counts packets, and the
                // receiver derives its decode timestamp from it.
                encoded.forEach { opusPayload ->
                    sendEmergencyAudioFrame(
                        EmergencyAudioFrameDto(
                            sosId = session.sosId,
                            channelId = session.channelId,
                            sequence = session.nextSequence++,
                            codec = EMERGENCY_AUDIO_CODEC_OPUS,
                            sampleRateHz = NativeOpusCodec.SAMPLE_RATE_HZ,
                            channels = NativeOpusCodec.CHANNELS,
                            frameDurationMs = NativeOpusCodec.FRAME_DURATION_MS,
                            payload = Base64.encodeToString(opusPayload, Base64.NO_WRAP),
                        ),
                    )
                }
            }
        } finally {
            // NonCancellable so cleanup still runs after cancellation. If the stop came from
            // elsewhere, captureSession has already changed and nothing is done twice.
            withContext(NonCancellable) {
                captureMutex.withLock {
                    if (captureSession === session) {
                        stopCaptureLocked()
                    }
                }
            }
        }
    }

    /**
     * Caller must hold captureMutex. Does nothing without a session. The field is cleared first,
     * so the loop's finally block sees that it no longer owns the capture. A recorder that fails
     * to stop is still released.
     */
    internal fun stopCaptureLocked() {
        val session = captureSession ?: return
        captureSession = null
        session.job.cancel()
        session.encoder.release()
        session.effects.release()
        runCatching {
            if (session.recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                session.recorder.stop()
            }
        }
        session.recorder.release()
        resetCaptureAudioParameters("stop_emergency_capture")
        runCatching {
            audioManager.mode = AudioManager.MODE_NORMAL
        }.onFailure { error ->
            Log.w(TAG, "AudioManager mode reset failed: ${error.message}")
        }
        Log.i(TAG, "Emergency capture stopped sosId=${session.sosId}")
    }

    /**
     * A blank parameter string from the profile means nothing to apply; a setParameters failure is
     * only logged.
     */
    private fun applyCaptureAudioParameters(reason: String) {
        val parameters = deviceCapabilityProfile.captureStartAudioParameters
        if (parameters.isBlank()) {
            return
        }
        runCatching {
            audioManager.setParameters(parameters)
            Log.i(TAG, "capture audio parameters applied reason=$reason profile=${deviceCapabilityProfile.id} parameters=$parameters")
        }.onFailure { error ->
            Log.w(TAG, "capture audio parameters apply failed reason=$reason profile=${deviceCapabilityProfile.id}: ${error.message}")
        }
    }

    /**
     * Mirrors applyCaptureAudioParameters using the profile's stop parameters.
     */
    private fun resetCaptureAudioParameters(reason: String) {
        val parameters = deviceCapabilityProfile.captureStopAudioParameters
        if (parameters.isBlank()) {
            return
        }
        runCatching {
            audioManager.setParameters(parameters)
            Log.i(TAG, "capture audio parameters reset reason=$reason profile=${deviceCapabilityProfile.id} parameters=$parameters")
        }.onFailure { error ->
            Log.w(TAG, "capture audio parameters reset failed reason=$reason profile=${deviceCapabilityProfile.id}: ${error.message}")
        }
    }
    /**
     * Reads the socket once; with no socket the frame is dropped. OkHttp's send returns false when
     * the socket is closing or its outgoing queue is full, and frames are not retried.
     */
    private fun sendEmergencyAudioFrame(frame: EmergencyAudioFrameDto) {
        val socket = webSocket ?: return
        runCatching {
            json.encodeToString(
                EmergencyWsClientMessageDto.serializer(),
                EmergencyWsClientMessageDto(
                    kind = "emergency_audio_frame",
                    emergencyAudioFrame = frame,
                ),
            )
        }.onSuccess { payload ->
            if (!socket.send(payload)) {
                Log.w(TAG, "Failed to enqueue emergency audio frame")
            }
        }.onFailure { error ->
            Log.w(TAG, "Failed to encode emergency audio frame: ${error.message}")
        }
    }

    /**
     * Frames whose codec, channel count or sample rate differ from the local Opus settings are
     * dropped. Each frame is queued as its own coroutine; the playout mutex makes decoding and
     * writing one-at-a-time, but frames are not checked against the active sosId.
     */
    private fun handleEmergencyAudioFrame(frame: EmergencyAudioFrameDto) {
        if (frame.codec != EMERGENCY_AUDIO_CODEC_OPUS || frame.channels != NativeOpusCodec.CHANNELS || frame.sampleRateHz != NativeOpusCodec.SAMPLE_RATE_HZ) {
            return
        }
        mediaScope.launch {
            playoutMutex.withLock {
                ensurePlayoutLocked(frame.channelId)
                val session = playoutSession ?: return@launch
                val payload = runCatching { Base64.decode(frame.payload, Base64.NO_WRAP) }
                    .onFailure { error ->
                        Log.w(TAG, "Failed to decode emergency audio payload: ${error.message}")
                    }
                    .getOrNull() ?: return@launch
                val decoded = runCatching {
                    // Decode timestamp: sequence × frame duration in µs, the same formula the
                    // sender uses with its frame index.
                    session.decoder.decode(payload, frame.sequence * NativeOpusCodec.FRAME_DURATION_MS * 1000L)
                }.onFailure { error ->
                    Log.w(TAG, "Emergency Opus decode failed: ${error.message}")
                }.getOrNull() ?: return@launch
                decoded.forEach { pcm16 ->
                    val stats = NativeAudioLevelProcessor.applyPlayoutGainInPlace(pcm16, pcm16.size)
                    // The filter sample carried from the previous call continues the low-pass
                    // across frame boundaries.
                    session.trebleLowPassSample = NativeAudioLevelProcessor.softenPlayoutTrebleInPlace(
                        pcm16,
                        pcm16.size,
                        session.trebleLowPassSample,
                    )
                    // The playing notice appears once per playout session, at the first frame with
                    // a non-zero peak after gain.
                    if (!session.noticeEmitted && stats.outputPeak > 0) {
                        session.noticeEmitted = true
                        updateState {
                            it.copy(notice = appContext.getString(R.string.emergency_sos_audio_playing))
                        }
                    }
                    val written = AndroidAudioCompat.writeBlocking(
                        track = session.audioTrack,
                        buffer = pcm16,
                        offset = 0,
                        size = pcm16.size,
                    )
                    // A negative result is logged, and the remaining decoded buffers are still
                    // written.
                    if (written < 0) {
                        Log.w(TAG, "Emergency AudioTrack write failed code=$written")
                    }
                }
            }
        }
    }

    /**
     * Caller must hold playoutMutex. The existing track is reused only for the same channel while
     * it is still playing; otherwise it is rebuilt. A frame from another channel therefore
     * releases and recreates the track.
     */
    private fun ensurePlayoutLocked(channelId: String) {
        val existing = playoutSession
        if (existing != null && existing.channelId == channelId && existing.audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
            return
        }
        releasePlayoutLocked()
        val minBuffer = AudioTrack.getMinBufferSize(
            NativeOpusCodec.SAMPLE_RATE_HZ,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        check(minBuffer > 0) { "Emergency AudioTrack minimum buffer is invalid: $minBuffer" }
        val bufferBytes = maxOf(minBuffer, 7680)
        val decoder = NativeOpusCodec.createDecoder(deviceCapabilityProfile.useNativeOpusBridge)
        val track = AndroidAudioCompat.createStreamingTrack(
            sampleRateHz = NativeOpusCodec.SAMPLE_RATE_HZ,
            channelMask = AudioFormat.CHANNEL_OUT_MONO,
            encoding = AudioFormat.ENCODING_PCM_16BIT,
            bufferSizeBytes = bufferBytes,
            usage = AudioAttributes.USAGE_MEDIA,
            contentType = AudioAttributes.CONTENT_TYPE_SPEECH,
            lowLatency = true,
        )
        // As in capture, the lambda releases the decoder and track before the exception.
        check(track.state == AudioTrack.STATE_INITIALIZED) {
            decoder.release()
            track.release()
            "Emergency AudioTrack is not initialized"
        }
        // Forces normal mode, undoing any communication mode set for capture.
        audioManager.mode = AudioManager.MODE_NORMAL
        runCatching {
            AndroidAudioCompat.setVolume(track, AudioTrack.getMaxVolume())
        }
        track.play()
        playoutSession = EmergencyPlayoutSession(channelId, track, decoder)
        Log.i(
            TAG,
            "Emergency playout ready channelId=$channelId profile=${deviceCapabilityProfile.id} codec=${
                NativeOpusCodec.capabilitySummary(deviceCapabilityProfile.opusCodecConfig, deviceCapabilityProfile.useNativeOpusBridge)
            }",
        )
    }

    /**
     * Caller must hold playoutMutex. Does nothing without a session, and ignores a failure to
     * stop.
     */
    private fun releasePlayoutLocked() {
        val session = playoutSession ?: return
        playoutSession = null
        runCatching {
            if (session.audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
                session.audioTrack.stop()
            }
        }
        session.decoder.release()
        session.audioTrack.release()
    }

    /**
     * Each update adds 1 to revision, so collectors see a new value even when the other fields are
     * unchanged. MutableStateFlow.update can call transform again under contention, so transform
     * must not have side effects.
     */
    internal fun updateState(transform: (EmergencySosState) -> EmergencySosState) {
        mutableState.update { current ->
            transform(current).copy(revision = current.revision + 1L)
        }
    }

    private companion object {
        const val TAG = "EmergencySosRuntime"
        private const val EMERGENCY_AUDIO_CODEC_OPUS = "opus"
        /**
         * Longest wait in triggerSos for the server's ready message.
         */
        const val EMERGENCY_READY_WAIT_MS = 600L
        const val RECONNECT_DELAY_MS = 2_000L
        /**
         * Added to the SOS duration before the local clear, leaving time for the server's ended
         * event.
         */
        const val LOCAL_CLEAR_GRACE_MS = 1_500L
        const val SOS_TRIGGER_DEBOUNCE_MS = 1_500L
        /**
         * Duration requested for each SOS started from this device.
         */
        const val SOS_DURATION_MS = 6_000L
        // Longest wait for a location fix when an SOS starts; a timeout, an error or no permission gives null.
        const val SOS_LOCATION_TIMEOUT_MS = 2_500L
    }
}
