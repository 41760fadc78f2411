/*
 * Starts and stops the WebRTC audio media for one voice call at a time. A start runs under a mutex
 * and retries `startAttempt` at most twice. Each attempt acquires an audio session lease, asks the
 * repository for the media config and builds a factory, a local audio track and a peer connection.
 * It then sends the gathered offer to the repository, applies the returned answer and waits for
 * ICE to connect. Only a connected attempt is stored as `activeSession`, under `lock`. `stop` and
 * `stopAsync` take that session out under the same lock, dispose its WebRTC objects, release the
 * lease and close the server-side media session on a background thread.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.mellenor.realtimeptt.core.model.AudioSessionLease
import com.mellenor.realtimeptt.core.model.AudioSessionOwner
import com.mellenor.realtimeptt.core.model.AudioSessionRequest
import com.mellenor.realtimeptt.core.model.VoiceCallSummary
import com.mellenor.realtimeptt.core.network.ApiException
import com.mellenor.realtimeptt.feature.calling.CallSessionDescription
import com.mellenor.realtimeptt.feature.calling.VoiceCallRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * The constructor is internal, so instances come from inside the module. Each instance holds at
 * most one active call session.
 */
class VoiceCallWebRtcRuntime internal constructor(
    context: Context,
    internal val repository: VoiceCallRepository,
    private val audioSessionCoordinator: AndroidAudioSessionCoordinator,
    private val deviceDiagnostics: DeviceDiagnosticsRecorder
) {
    /**
     * Only the application context is kept, so the factory and audio device module never keep a
     * shorter-lived context alive.
     */
    private val appContext = context.applicationContext
    /**
     * Guards `activeSession`. Every read, assignment and take-and-clear of it happens inside
     * `synchronized(lock)`.
     */
    private val lock = Any()
    /**
     * Serializes whole `start` calls, retries and delays included. `stop` does not take this
     * mutex.
     */
    private val startMutex = Mutex()
    /**
     * Volatile because it may be written on one thread and read inside `startAttempt` on another.
     */
    @Volatile
    private var speakerEnabled: Boolean = false
    /**
     * Set only after ICE has connected. `stop` and `stopAsync` read and null it in one locked
     * step, so only one caller tears down a given session.
     */
    private var activeSession: ActiveVoiceCallMediaSession? = null

    /**
     * Stores the preference and applies it to the current route. `startAttempt` applies it again
     * right after a lease is granted, so a choice made before the call starts still takes effect.
     */
    fun setSpeakerEnabled(enabled: Boolean) {
        speakerEnabled = enabled
        audioSessionCoordinator.setVoiceCallSpeakerEnabled(enabled)
        Log.i(TAG, "speaker_route enabled=$enabled far_field_agc=true")
    }

    suspend fun start(call: VoiceCallSummary) {
        startMutex.withLock {
            startLocked(call)
        }
    }

    private suspend fun startLocked(call: VoiceCallSummary) {
        // A blank or whitespace-only id returns without stopping the current session.
        val callId = call.id.trim()
        if (callId.isBlank()) {
            return
        }
        val current = synchronized(lock) { activeSession }
        // Starting the call that is already active is a no-op, so repeated starts do not restart
        // its media.
        if (current?.callId == callId) {
            return
        }
        // Any other active session is torn down first, because only one session is held.
        stop(reason = "switch_call")
        var lastError: Throwable? = null
        // With 2 attempts, a retriable failure on attempt 1 records a retry event, waits 650 ms
        // and runs attempt 2. A failure on attempt 2, or a non-retriable failure on attempt 1,
        // marks a local anomaly and is rethrown.
        for (attempt in 1..VOICE_CALL_MEDIA_START_ATTEMPTS) {
            try {
                startAttempt(callId, attempt)
                return
            } catch (error: Throwable) {
                // Cancellation propagates at once and is neither retried nor reported as a media
                // failure. A connect timeout is such a failure.
                if (error is CancellationException && error !is TimeoutCancellationException) {
                    throw error
                }
                lastError = error
                val shouldRetry = shouldRetryMediaStart(error) && attempt < VOICE_CALL_MEDIA_START_ATTEMPTS
                if (shouldRetry) {
                    deviceDiagnostics.recordOperational(
                        eventType = "voice_call.media_start_retry_scheduled",
                        severity = "warn",
                        payload = buildJsonObject {
                            put("call_id", callId)
                            put("attempt", attempt)
                            put("next_attempt", attempt + 1)
                            put("delay_ms", VOICE_CALL_MEDIA_RETRY_DELAY_MS)
                            put("error_type", error.javaClass.simpleName)
                        }
                    )
                    delay(VOICE_CALL_MEDIA_RETRY_DELAY_MS)
                    continue
                }
                deviceDiagnostics.markLocalAnomaly(
                    reason = "voice_call_media_start_failed",
                    payload = buildJsonObject {
                        put("call_id", callId)
                        put("attempt", attempt)
                        put("error_type", error.javaClass.simpleName)
                    }
                )
                throw error
            }
        }
        // Reached only if the loop body never runs. With 2 attempts, every path inside it returns
        // or throws.
        throw lastError ?: IllegalStateException("voice call media start failed")
    }

    /**
     * `stage` names the step in progress so the failure event reports where the attempt stopped.
     * The WebRTC locals start as null so the catch block disposes only what was created.
     */
    private suspend fun startAttempt(callId: String, attempt: Int) {
        val startedAt = SystemClock.elapsedRealtime()
        var stage = "audio_session"
        var lease: AudioSessionLease? = null
        var mediaSessionId = ""
        var factory: PeerConnectionFactory? = null
        var audioSource: AudioSource? = null
        var audioTrack: AudioTrack? = null
        var peerConnection: PeerConnection? = null
        var iceGatherReason = "not_started"
        var iceCounts = IceCandidateCounts()
        try {
            // A preemption calls `stopAsync`, which acts only once this attempt has become
            // `activeSession`.
            val audioLease = audioSessionCoordinator.acquire(
                AudioSessionRequest(
                    owner = AudioSessionOwner.VoiceCall,
                    key = callId,
                    reason = "voice_call"
                ),
                onPreempted = { stopAsync(reason = "audio_preempted") }
            )
            // The "audio is busy" message is one that `shouldRetryMediaStart` treats as not
            // retriable, so a denied lease fails without a second attempt.
            if (!audioLease.granted || audioLease.lease == null) {
                throw IllegalStateException("voice call audio is busy: ${audioLease.denialReason ?: "audio_session_denied"}")
            }
            val grantedLease = requireNotNull(audioLease.lease)
            lease = grantedLease
            audioSessionCoordinator.setVoiceCallSpeakerEnabled(speakerEnabled)

            stage = "media_config"
            val mediaConfig = repository.getMediaConfig(callId)
            // Only the "audio" profile is accepted, in any letter case. Its error message is also
            // on the non-retriable list.
            if (!mediaConfig.mediaProfile.equals("audio", ignoreCase = true)) {
                throw IllegalStateException("unsupported voice call media profile")
            }

            stage = "peer_factory"
            // A new factory is built for each attempt and is disposed with that attempt's objects.
            factory = peerConnectionFactory(appContext)
            stage = "audio_track"
            audioSource = factory.createAudioSource(voiceCallAudioConstraints())
            audioTrack = factory.createAudioTrack("voice-call-audio-$callId", audioSource).apply {
                setEnabled(true)
            }
            val peerObserver = VoiceCallPeerObserver(callId)
            stage = "peer_connection"
            // Unified Plan semantics are used with `addTrack` and per-transceiver directions.
            // GATHER_ONCE stops candidate gathering after the first round.
            val rtcConfig = PeerConnection.RTCConfiguration(mediaConfig.iceServers.toWebRtcIceServers()).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
            }
            peerConnection = factory.createPeerConnection(rtcConfig, peerObserver)
                ?: throw IllegalStateException("failed to create WebRTC peer connection")
            peerConnection.addTrack(audioTrack, listOf("voice-call-$callId"))
            // One receive-only audio transceiver per remote participant.
            repeat((mediaConfig.maxParticipants - 1).coerceAtLeast(1)) {
                peerConnection.addTransceiver(
                    MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO,
                    RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY)
                )
            }

            stage = "local_offer"
            // Setting the local description starts ICE gathering. The description sent on is the
            // one returned by `awaitRouteReadyLocalDescription`, not the bare offer.
            val offer = peerConnection.createOfferAwait()
            peerConnection.setLocalDescriptionAwait(offer)
            stage = "ice_gathering"
            val routeReadyOffer = peerConnection.awaitRouteReadyLocalDescription(offer)
            iceGatherReason = routeReadyOffer.reason
            iceCounts = routeReadyOffer.candidateCounts
            Log.i(
                TAG,
                "call=$callId attempt=$attempt ice_gather=$iceGatherReason elapsed_ms=${routeReadyOffer.elapsedMs} candidates=${iceCounts.logValue()}"
            )

            stage = "media_session"
            // From here a server-side media session exists, so a later failure must close it as
            // well as the local objects.
            val created = repository.createMediaSession(
                callId,
                CallSessionDescription(
                    type = routeReadyOffer.description.type.canonicalForm(),
                    sdp = routeReadyOffer.description.description
                )
            )
            mediaSessionId = created.mediaSessionId

            stage = "remote_description"
            // The answer's type string is mapped back through its canonical form, the same form
            // used to send the offer.
            val remoteType = SessionDescription.Type.fromCanonicalForm(created.answer.type)
            peerConnection.setRemoteDescriptionAwait(SessionDescription(remoteType, created.answer.sdp))
            stage = "peer_connecting"
            // Waits at most 15,000 ms. The resulting TimeoutCancellationException is treated by
            // `startLocked` as a media failure, not as cancellation.
            withTimeout(VOICE_CALL_PEER_CONNECT_TIMEOUT_MS) {
                peerObserver.awaitConnected()
            }
            stage = "active"
            val elapsedMs = SystemClock.elapsedRealtime() - startedAt
            deviceDiagnostics.recordOperational(
                eventType = "voice_call.media_started",
                payload = buildJsonObject {
                    put("call_id", callId)
                    put("attempt", attempt)
                    put("elapsed_ms", elapsedMs)
                    put("ice_gather_reason", iceGatherReason)
                    iceCounts.writeTo(this)
                }
            )
            // Setting the session and clearing the local `lease` happen in one locked block, so
            // `stop` never sees a half-stored session.
            synchronized(lock) {
                activeSession = ActiveVoiceCallMediaSession(
                    callId = callId,
                    mediaSessionId = mediaSessionId,
                    peerConnection = peerConnection,
                    audioSource = audioSource,
                    audioTrack = audioTrack,
                    factory = factory,
                    audioLease = grantedLease
                )
                // The active session now owns the lease; it must not be released on failure.
                lease = null
            }
            Log.i(TAG, "call=$callId attempt=$attempt media_started elapsed_ms=$elapsedMs")
        } catch (error: Throwable) {
            // Teardown mirrors closeSessionObjects. The track is muted and the peer connection
            // closed and disposed before the track, source and factory they use are disposed.
            runCatching { audioTrack?.setEnabled(false) }
            runCatching { peerConnection?.close() }
            runCatching { peerConnection?.dispose() }
            runCatching { audioTrack?.dispose() }
            runCatching { audioSource?.dispose() }
            runCatching { factory?.dispose() }
            // The server session is closed inline here, and only when one was created before the
            // failure.
            if (mediaSessionId.isNotBlank()) {
                runCatching {
                    repository.closeMediaSession(callId, mediaSessionId)
                }.onFailure { closeError ->
                    Log.w(TAG, "close failed media session call=$callId: ${closeError.message}")
                }
            }
            // `lease` is null if no lease was granted or if ownership already passed to
            // `activeSession`.
            audioSessionCoordinator.release(lease)
            val elapsedMs = SystemClock.elapsedRealtime() - startedAt
            val apiError = error as? ApiException
            deviceDiagnostics.recordOperational(
                eventType = "voice_call.media_start_failed",
                severity = "warn",
                payload = buildJsonObject {
                    put("call_id", callId)
                    put("attempt", attempt)
                    put("stage", stage)
                    put("elapsed_ms", elapsedMs)
                    put("ice_gather_reason", iceGatherReason)
                    put("error_type", error.javaClass.simpleName)
                    // A non-ApiException error is reported with http_code 0 and an empty
                    // error_code.
                    put("http_code", apiError?.httpCode ?: 0)
                    put("error_code", apiError?.errorCode.orEmpty())
                    iceCounts.writeTo(this)
                }
            )
            Log.w(
                TAG,
                "call=$callId attempt=$attempt media_start_failed stage=$stage elapsed_ms=$elapsedMs: ${error.message}"
            )
            // Rethrown so that `startLocked` decides whether to retry.
            throw error
        }
    }

    /**
     * Local teardown and lease release run on the caller's thread, and the server close runs on a
     * background thread. It returns at once when no session is active and skips the server close
     * when the media session id is blank.
     */
    fun stop(reason: String = "stopped") {
        val session = synchronized(lock) {
            activeSession.also { activeSession = null }
        } ?: return
        closeSessionObjects(session)
        audioSessionCoordinator.release(session.audioLease)
        if (session.mediaSessionId.isNotBlank()) {
            closeMediaSessionAsync(reason, session.callId, session.mediaSessionId)
        }
    }

    /**
     * Used by the preemption callback. Unlike `stop`, it asks the server to close the session
     * without checking the id for blank.
     */
    private fun stopAsync(reason: String) {
        val session = synchronized(lock) {
            activeSession.also { activeSession = null }
        } ?: return
        closeSessionObjects(session)
        audioSessionCoordinator.release(session.audioLease)
        closeMediaSessionAsync(reason, session.callId, session.mediaSessionId)
    }

    /**
     * `runBlocking` on a new daemon thread lets non-suspending callers start the close without
     * waiting. A failure there is only logged.
     */
    private fun closeMediaSessionAsync(reason: String, callId: String, mediaSessionId: String) {
        Thread({
            try {
                runBlocking {
                    repository.closeMediaSession(callId, mediaSessionId)
                }
            } catch (error: Throwable) {
                Log.w(TAG, "close media session failed ($reason): ${error.message}")
            }
        }, "VoiceCallWebRtcClose").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * The track is muted and the peer connection closed and disposed before the track, source and
     * factory are disposed. Each step is wrapped so one failure does not skip the others.
     */
    private fun closeSessionObjects(session: ActiveVoiceCallMediaSession) {
        runCatching { session.audioTrack.setEnabled(false) }
        runCatching { session.peerConnection.close() }
        runCatching { session.peerConnection.dispose() }
        runCatching { session.audioTrack.dispose() }
        runCatching { session.audioSource.dispose() }
        runCatching { session.factory.dispose() }
    }

    /**
     * Turns ICE connection state changes into a one-shot result that `startAttempt` awaits.
     */
    internal class VoiceCallPeerObserver(
        private val callId: String
    ) : PeerConnection.Observer {
        /**
         * Completes only once. A later complete or completeExceptionally has no effect, so the
         * first terminal ICE state decides the result.
         */
        private val connected = CompletableDeferred<Unit>()

        suspend fun awaitConnected() {
            connected.await()
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit

        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
            Log.i(TAG, "call=$callId ice_connection=$newState")
            // CONNECTED and COMPLETED succeed, and FAILED and CLOSED fail the wait. Other states,
            // such as CHECKING or DISCONNECTED, leave it pending until the timeout.
            when (newState) {
                PeerConnection.IceConnectionState.CONNECTED,
                PeerConnection.IceConnectionState.COMPLETED -> connected.complete(Unit)
                PeerConnection.IceConnectionState.FAILED,
                PeerConnection.IceConnectionState.CLOSED -> {
                    connected.completeExceptionally(IllegalStateException("voice call peer connection $newState"))
                }
                else -> Unit
            }
        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidate(candidate: IceCandidate) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(dataChannel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
        override fun onAddTrack(
            receiver: RtpReceiver,
            mediaStreams: Array<out MediaStream>
        ) {
            // Remote audio tracks are enabled as they arrive so incoming audio plays.
            receiver.track()?.setEnabled(true)
        }

        override fun onTrack(transceiver: RtpTransceiver) {
            transceiver.receiver?.track()?.setEnabled(true)
        }
    }

    companion object {
        private const val TAG = "VoiceCallWebRtc"
        /**
         * The connect timeout applies only to the wait after the remote answer, not to the whole
         * attempt.
         */
        private const val VOICE_CALL_PEER_CONNECT_TIMEOUT_MS = 15_000L
        private const val VOICE_CALL_MEDIA_START_ATTEMPTS = 2
        private const val VOICE_CALL_MEDIA_RETRY_DELAY_MS = 650L
        /**
         * Double-checked flag: `PeerConnectionFactory.initialize` runs once per process even when
         * several instances start calls.
         */
        @Volatile
        private var factoryInitialized = false

        private fun peerConnectionFactory(context: Context): PeerConnectionFactory {
            if (!factoryInitialized) {
                synchronized(this) {
                    if (!factoryInitialized) {
                        PeerConnectionFactory.initialize(
                            PeerConnectionFactory.InitializationOptions.builder(context)
                                .createInitializationOptions()
                        )
                        factoryInitialized = true
                    }
                }
            }
            // Hardware echo cancellation and noise suppression are requested on the device module.
            // The module reference is released once the factory has been created with it.
            val audioDeviceModule = JavaAudioDeviceModule.builder(context)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .createAudioDeviceModule()
            return PeerConnectionFactory.builder()
                .setAudioDeviceModule(audioDeviceModule)
                .createPeerConnectionFactory()
                .also { audioDeviceModule.release() }
        }

        /**
         * Mandatory keys ask for software echo cancellation, noise suppression, automatic gain
         * control and a high-pass filter on the captured audio.
         */
        private fun voiceCallAudioConstraints(): MediaConstraints {
            return MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
            }
        }

        /**
         * Message checks come first, so a known local refusal is never retried. Any other
         * non-ApiException, such as a connect timeout, is retried. An ApiException is retried for
         * code 0, 408, 409, 429 or any code from 500 up. For example, 503 retries and 404 does
         * not.
         */
        private fun shouldRetryMediaStart(error: Throwable): Boolean {
            val message = error.message.orEmpty().lowercase()
            if (
                message.contains("audio is busy") ||
                message.contains("audio_session_denied") ||
                message.contains("permission") ||
                message.contains("unsupported voice call media profile")
            ) {
                return false
            }
            val apiError = error as? ApiException ?: return true
            return apiError.httpCode == 0 ||
                apiError.httpCode >= 500 ||
                apiError.httpCode == 408 ||
                apiError.httpCode == 409 ||
                apiError.httpCode == 429
        }
    }
}
