/*
 * Builds the app's single object graph from a Context and hands out the shared pieces: device
 * profiles, the backend environment, a session store, four HTTP clients, diagnostics, the PTT,
 * SOS, AI and voice-call runtimes, and the feature repositories. The clients differ only in token
 * source, request dispatcher and HTTP protocol, and every runtime and repository receives one of
 * them along with the same JSON instance and session store. Properties are built top to bottom, so
 * each one uses only those declared above it. After construction, callers use ensureRuntimeReady
 * to restore a saved session and rejoin persisted talkgroups, and requestRuntimeRecovery after an
 * outside interruption.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.util.Log

import com.mellenor.realtimeptt.core.network.AndroidRuntimeEnvironment
import com.mellenor.realtimeptt.core.network.StaticBackendEnvironmentProvider
import com.mellenor.realtimeptt.core.network.buildApiClient
import com.mellenor.realtimeptt.core.network.defaultJson
import com.mellenor.realtimeptt.feature.ai.AiRepository
import com.mellenor.realtimeptt.feature.auth.AuthRepository
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.calling.VoiceCallRepository
import com.mellenor.realtimeptt.feature.contacts.ContactRepository
import com.mellenor.realtimeptt.feature.messaging.MessagingRepository
import com.mellenor.realtimeptt.feature.settings.UserPreferencesRepository
import com.mellenor.realtimeptt.feature.talkgroups.TalkgroupRepository

import okhttp3.Dispatcher
import okhttp3.Protocol

class AndroidAppGraph(context: Context) {
    /**
     * Holds the application context rather than the passed one, so the graph does not keep an
     * Activity or Service alive.
     */
    val appContext: Context = context.applicationContext
    val terminalProductProfile = TerminalProductProfileResolver.resolve()
    /**
     * Derived from the terminal profile, so it must stay below it.
     */
    val deviceCapabilityProfile = DeviceCapabilityProfileResolver.resolve(
        terminalProductProfile = terminalProductProfile,
    )
    val json = defaultJson()
    /**
     * The system properties `realtimeptt.apiBaseUrl` and `realtimeptt.websocketUrl`, where set, point
     * the app at another backend (a run or a test on this machine); the service's own URLs stay the
     * defaults.
     */
    val environmentProvider = StaticBackendEnvironmentProvider(
        AndroidRuntimeEnvironment(
            apiBaseUrl = System.getProperty("realtimeptt.apiBaseUrl") ?: "https://api.service.example",
            websocketUrl = System.getProperty("realtimeptt.websocketUrl") ?: "wss://api.service.example/ws/connect",
            pushappHost = "https://www.portal.example",
        ),
    )
    /**
     * Clients below take sessionStore::currentToken as a bound method reference, so they read the
     * token whenever they call the provider, not a value captured during construction.
     */
    val sessionStore = SessionStore(appContext)
    val clientHeaders = AndroidClientMetadata.headers(terminalProductProfile)
    /**
     * Read inside the builder lambda of appUpdateDownloadApi; keep it declared above that client
     * so it is set before the lambda can run.
     */
    private val appUpdatePackageHttp1Required = shouldUseHttp1ForAppUpdatePackageDownload()

    /**
     * General-purpose authenticated client used by diagnostics, SOS, updates and all repositories.
     */
    val api = buildApiClient(
        environment = environmentProvider.current(),
        json = json,
        tokenProvider = sessionStore::currentToken,
        clientHeaders = clientHeaders,
    ) { builder ->
            applyAnetcallLegacyTlsTrustIfNeeded(builder)
        }
    /**
     * A separate client whose own OkHttp Dispatcher caps work at 8 running calls overall and per
     * host; a ninth concurrent PTT control call waits in this client's queue and does not compete
     * with traffic on the main client.
     */
    val pttControlApi = buildApiClient(
        environment = environmentProvider.current(),
        json = json,
        tokenProvider = sessionStore::currentToken,
        clientHeaders = clientHeaders,
    ) { builder ->
            applyAnetcallLegacyTlsTrustIfNeeded(builder)
            val dispatcher = Dispatcher().apply {
                maxRequests = 8
                maxRequestsPerHost = 8
            }
            builder.dispatcher(dispatcher)
        }
    // Client without a session token.
    val runtimeAssignmentExchangeApi = buildApiClient(
        environment = environmentProvider.current(),
        json = json,
        tokenProvider = { null },
        clientHeaders = clientHeaders,
    ) { builder ->
            applyAnetcallLegacyTlsTrustIfNeeded(builder)
        }
    /**
     * Used only for update package downloads and passed to AppUpdateManager as packageDownloadApi;
     * metadata calls go through api.
     */
    val appUpdateDownloadApi = buildApiClient(
        environment = environmentProvider.current(),
        json = json,
        tokenProvider = sessionStore::currentToken,
        clientHeaders = clientHeaders,
    ) { builder ->
            applyAnetcallLegacyTlsTrustIfNeeded(builder)
            if (appUpdatePackageHttp1Required) {
                // A protocol list holding only HTTP_1_1 stops OkHttp from negotiating HTTP/2; when
                // the flag is false the builder's default protocols stay.
                builder.protocols(listOf(Protocol.HTTP_1_1))
            }
        }
    /**
     * Built before the runtimes because most of them take it and report through it.
     */
    val deviceDiagnostics = DeviceDiagnosticsRecorder(
        context = appContext,
        api = api,
        sessionStore = sessionStore,
        json = json,
    )
    val locationProvider = AndroidGnssLocationProvider(appContext, terminalProductProfile)
    val emergencySosDeviceActions = EmergencySosDeviceActions(
        context = appContext,
        api = api,
        sessionStore = sessionStore,
        json = json,
        deviceDiagnostics = deviceDiagnostics,
    )
    /**
     * Takes three of the clients: api, the capped control client and the tokenless exchange
     * client.
     */
    val pttRuntime = PTTControlRuntime(
        context = appContext,
        api = api,
        pttControlApi = pttControlApi,
        runtimeAssignmentExchangeApi = runtimeAssignmentExchangeApi,
        sessionStore = sessionStore,
        json = json,
        environment = environmentProvider.current(),
        deviceCapabilityProfile = deviceCapabilityProfile,
        deviceDiagnostics = deviceDiagnostics,
        clientHeaders = clientHeaders,
    )
    /**
     * The lambda reads pttRuntime only when an interruption arrives, and diagnostics are attached
     * after construction through a property, not the constructor.
     */
    val phoneCallInterruptionMonitor: AndroidPhoneCallInterruptionMonitor =
        AndroidPhoneCallInterruptionMonitor(
            context = appContext,
            onInterruption = { event ->
                pttRuntime.handlePhoneCallInterruption(event)
            },
        ).also { monitor ->
            monitor.deviceDiagnostics = deviceDiagnostics
        }

    val emergencySosRuntime = EmergencySosRuntime(
        context = appContext,
        api = api,
        sessionStore = sessionStore,
        json = json,
        environment = environmentProvider.current(),
        deviceCapabilityProfile = deviceCapabilityProfile,
        deviceActions = emergencySosDeviceActions,
        locationProvider = locationProvider,
        clientHeaders = clientHeaders,
    )
    val nativeMediaDiagnosticsRunner = NativeMediaDiagnosticsRunner(appContext)
    val appUpdateManager = AppUpdateManager(
        context = appContext,
        api = api,
        json = json,
        terminalProductProfile = terminalProductProfile,
        packageDownloadApi = appUpdateDownloadApi,
    )
    val authRepository: AuthRepository = AuthRepositoryImpl(
        api = api,
        sessionStore = sessionStore,
        json = json,
        terminalProductProfile = terminalProductProfile,
    )
    val userPreferencesRepository: UserPreferencesRepository = UserPreferencesRepositoryImpl(
        api = api,
        sessionStore = sessionStore,
        json = json,
    )
    val talkgroupRepository: TalkgroupRepository = TalkgroupRepositoryImpl(
        api = api,
        sessionStore = sessionStore,
    )
    val contactRepository: ContactRepository = ContactRepositoryImpl(
        api = api,
        sessionStore = sessionStore,
        json = json,
    )
    val messagingRepository: MessagingRepository = MessagingRepositoryImpl(
        api = api,
        sessionStore = sessionStore,
        json = json,
        terminalProductProfile = terminalProductProfile,
    )
    val voiceCallRepository: VoiceCallRepository = VoiceCallRepositoryImpl(
        api = api,
        sessionStore = sessionStore,
        json = json,
    )
    val aiRepository: AiRepository = AiRepositoryImpl(
        api = api,
        sessionStore = sessionStore,
        json = json,
    )
    val aiRealtimeRuntime = AndroidAiRealtimeRuntime(
        context = appContext,
        environment = environmentProvider.current(),
        sessionStore = sessionStore,
        json = json,
        audioSessionCoordinator = AndroidAudioSessionCoordinator.get(appContext),
        clientHeaders = clientHeaders,
        deviceDiagnostics = deviceDiagnostics,
    )
    val voiceCallRuntime = VoiceCallWebRtcRuntime(
        context = appContext,
        repository = voiceCallRepository,
        audioSessionCoordinator = AndroidAudioSessionCoordinator.get(appContext),
        deviceDiagnostics = deviceDiagnostics,
    )
    val voiceCallAlertController = VoiceCallAlertController(appContext)
    val voiceCallHardwareController = VoiceCallHardwareController(
        context = appContext,
        repository = voiceCallRepository,
        pttRuntime = pttRuntime,
        voiceCallRuntime = voiceCallRuntime,
        alertController = voiceCallAlertController,
        deviceDiagnostics = deviceDiagnostics,
    )

    /**
     * Shared by both entry points below, so start may be called several times in one process, each
     * time with a fresh reason.
     */
    fun startPhoneCallInterruptionMonitor(reason: String) {
        deviceDiagnostics.recordOperational(
            eventType = "monitor.phone_call.start_requested",
            payload = buildSimpleDiagnosticPayload(
                "reason" to reason,
            ),
        )
        phoneCallInterruptionMonitor.start(reason)
    }

    /**
     * Records the request, marks a local anomaly with the same payload, restarts the call monitor,
     * then asks the PTT runtime to recover; the flush comes last so the events recorded here are
     * queued before it.
     */
    fun requestRuntimeRecovery(reason: String) {
        val payload = buildSimpleDiagnosticPayload("reason" to reason)
        deviceDiagnostics.recordOperational(
            eventType = "runtime.recovery.requested",
            payload = payload,
        )
        deviceDiagnostics.markLocalAnomaly(
            reason = "runtime_recovery_requested",
            payload = payload,
        )
        startPhoneCallInterruptionMonitor(reason)
        pttRuntime.recoverAfterExternalInterruption(reason)
        deviceDiagnostics.flushAsync(reason = "runtime_recovery_requested")
    }

    /**
     * Returns null and binds nothing when no session can be restored; the call monitor is started
     * even then.
     */
    suspend fun ensureRuntimeReady(): AuthSessionState? {
        startPhoneCallInterruptionMonitor("ensure_runtime_ready")
        val sessionState = authRepository.restore() ?: return null
        deviceDiagnostics.recordOperational(
            eventType = "runtime.ensure_ready.restored",
            payload = buildSimpleDiagnosticPayload(
                "session_id" to sessionState.sessionId,
            ),
        )
        // Both runtimes are bound to the restored session before any talkgroup is reselected.
        pttRuntime.bindSession(sessionState)
        emergencySosRuntime.bindSession(sessionState)
        val persistedChannelId = sessionStore.readSelectedChannelId()
        val terminalState = pttRuntime.terminalState.value
        // Example: persisted "ch-7" with the terminal on "ch-7" and joined skips the call; on
        // "ch-7" but not joined, or on another channel, it reselects "ch-7"; a blank stored id
        // skips it.
        if (persistedChannelId.isNotBlank() &&
            !(terminalState.selectedChannelId == persistedChannelId && terminalState.joined)
        ) {
            // A failed restore is only logged, so the standby channel and the flush still run and
            // the session is still returned.
            runCatching {
                pttRuntime.selectChannel(persistedChannelId)
            }.onFailure {
                Log.w(
                    "AndroidAppGraph",
                    "Failed to restore selected talkgroup: ${it.message}",
                )
            }
        }
        val persistedStandbyChannelId = sessionStore.readStandbyReceiveChannelId()
        // Unlike the selected channel, the standby channel is reapplied whenever one is stored,
        // without comparing it to the runtime's current state.
        if (persistedStandbyChannelId.isNotBlank()) {
            runCatching {
                pttRuntime.setStandbyReceiveChannel(persistedStandbyChannelId)
            }.onFailure {
                Log.w(
                    "AndroidAppGraph",
                    "Failed to restore standby receive talkgroup: ${it.message}",
                )
            }
        }
        // Sends the recorded events without waiting before the session state is returned.
        deviceDiagnostics.flushAsync(reason = "ensure_runtime_ready")
        return sessionState
    }
}
