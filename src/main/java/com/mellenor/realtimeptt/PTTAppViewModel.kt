/*
 * Holds the whole screen state in one state flow and is where user actions, runtime flows and
 * server events meet. Start-up reads the stored settings and login and restores a session. After
 * that, onAuthenticated binds the session to the runtimes and loads talkgroups, contacts,
 * conversations, voice calls and AI capabilities. Each action launches a coroutine on the view
 * model scope that calls a repository or runtime and writes the result, or a localized error, back
 * through update on mutableUiState. Cancellation is rethrown throughout, voice call list changes
 * go through one mutex, and the recorder and player are released on close, sign-out and clearing.
 */
package com.mellenor.realtimeptt

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.mellenor.realtimeptt.core.model.TalkgroupSummary
import com.mellenor.realtimeptt.core.model.VoiceCallParticipantSummary
import com.mellenor.realtimeptt.core.model.VoiceCallSummary
import com.mellenor.realtimeptt.core.network.ApiException
import com.mellenor.realtimeptt.core.network.AppVersionUnsupportedException
import com.mellenor.realtimeptt.core.network.MessageDto
import com.mellenor.realtimeptt.core.network.VoiceCallEventDto
import com.mellenor.realtimeptt.core.network.defaultJson
import com.mellenor.realtimeptt.feature.ai.AiRepository
import com.mellenor.realtimeptt.feature.auth.AuthRepository
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.calling.VoiceCallRepository
import com.mellenor.realtimeptt.feature.contacts.ContactRepository
import com.mellenor.realtimeptt.feature.contacts.ContactSummary
import com.mellenor.realtimeptt.feature.messaging.ConversationSummary
import com.mellenor.realtimeptt.feature.messaging.MessageSummary
import com.mellenor.realtimeptt.feature.messaging.MessagingRepository
import com.mellenor.realtimeptt.feature.ptt.PTTActiveSessionSummary
import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState
import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode
import com.mellenor.realtimeptt.feature.settings.DeviceDiagnosticsSettings
import com.mellenor.realtimeptt.feature.settings.EmergencySosSettings
import com.mellenor.realtimeptt.feature.settings.HardwarePttBinding
import com.mellenor.realtimeptt.feature.settings.HomeDisplaySettings
import com.mellenor.realtimeptt.feature.settings.LocaleMode
import com.mellenor.realtimeptt.feature.settings.LocationTrackingSettings
import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings
import com.mellenor.realtimeptt.feature.settings.PTTAudioCueSettings
import com.mellenor.realtimeptt.feature.settings.PTTOverlayMode
import com.mellenor.realtimeptt.feature.settings.PTTOverlaySettings
import com.mellenor.realtimeptt.feature.settings.ScreenWakeSettings
import com.mellenor.realtimeptt.feature.settings.SettingsSnapshot
import com.mellenor.realtimeptt.feature.settings.UserPreferencesRepository
import com.mellenor.realtimeptt.feature.talkgroups.TalkgroupRepository
import com.mellenor.realtimeptt.feature.talkgroups.TalkgroupRosterState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A notice equal to this text, after trimming and ignoring case, is not promoted to the top-level
 * error.
 */
private const val GENERIC_REQUEST_FAILED_NOTICE = "request failed"

/**
 * True only for a notice with visible text that is neither the generic failure text nor one of the
 * management confirmations. Each check trims first, so "  Talkgroup settings updated. " is
 * rejected just like the bare text.
 */
internal fun String.shouldPromoteTerminalNoticeToError(): Boolean =
    trim().isNotBlank() &&
        !isGenericRequestFailureNotice() &&
        !isTechnicalManagementNotice()

internal fun String.isGenericRequestFailureNotice(): Boolean {
    val trimmed = trim()
    // Either the English text in any letter case or the second literal matched exactly, both after
    // trimming. "REQUEST FAILED" counts, but a longer message that contains the text does not.
    return trimmed.equals(GENERIC_REQUEST_FAILED_NOTICE, ignoreCase = true) || trimmed == "请求失败"
}

/**
 * Four fixed management confirmations, compared after trimming and ignoring case; through
 * shouldPromoteTerminalNoticeToError they stay runtime notices and never become the top-level
 * error.
 */
private fun String.isTechnicalManagementNotice(): Boolean =
    trim().let { trimmed ->
        trimmed.equals("Feature permissions updated.", ignoreCase = true) ||
            trimmed.equals("Talkgroup settings updated.", ignoreCase = true) ||
            trimmed.equals("Organization settings updated.", ignoreCase = true) ||
            trimmed.equals("Account settings updated.", ignoreCase = true)
    }

/**
 * Builds the name shown for a PTT participant: display name and login code joined by " · " when
 * both exist, else whichever exists, then the handle, then the raw user id. A display name or
 * handle that looks like a generated id counts as missing. So displayName "Unit 7" with code
 * "1024" gives "Unit 7 · 1024", while a UUID display name with the same code gives just "1024".
 */
internal fun pttIdentityLabel(
    displayName: String,
    loginCode: String,
    handle: String,
    userId: String,
): String {
    val name = displayName.trim().takeIf { it.isNotBlank() && !it.isTechnicalIdentity() }.orEmpty()
    val code = loginCode.trim()
    val fallbackHandle = handle.trim().takeIf { it.isNotBlank() && !it.isTechnicalIdentity() }.orEmpty()
    // The login code outranks the handle, and the user id is returned as is even when it is itself
    // a technical id.
    return when {
        name.isNotBlank() && code.isNotBlank() -> "$name · $code"
        name.isNotBlank() -> name
        code.isNotBlank() -> code
        fallbackHandle.isNotBlank() -> fallbackHandle
        else -> userId
    }
}

/** True for UUIDs, "u"-prefixed hex ids and bare hex ids that shouldn't be shown as names. */
internal fun String.isTechnicalIdentity(): Boolean {
    // Each pattern must match the whole trimmed value, so a 20-character hex string or "u"
    // followed by 11 hex digits matches none of them and stays displayable.
    val value = trim()
    return value.matches(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")) ||
        value.matches(Regex("^[uU][0-9a-fA-F]{12,}$")) ||
        value.matches(Regex("^[0-9a-fA-F]{24,32}$"))
}

/**
 * Null when the user is not among the participants, so every status check built on it then fails.
 */
internal fun VoiceCallSummary.currentParticipant(currentUserId: String): VoiceCallParticipantSummary? =
    participants.firstOrNull { it.userId == currentUserId }

/**
 * A call with status "ended" is hidden even if the user is still listed as answered, and a live
 * call where the user's own status is, for example, "declined" is hidden too.
 */
internal fun VoiceCallSummary.isVisibleVoiceCallFor(currentUserId: String): Boolean =
    status != "ended" && currentParticipant(currentUserId)?.status in listOf("ringing", "answered")

/**
 * Prefers the call marked current when it is active and answered by this user. Otherwise it takes
 * the first such call in list order, so media still finds a target when currentCallId is blank or
 * names a call that no longer qualifies.
 */
internal fun VoiceCallUiState.currentMediaTarget(currentUserId: String): VoiceCallSummary? =
    activeCalls.firstOrNull { call ->
        call.id == currentCallId && call.status == "active" && call.currentParticipant(currentUserId)?.status == "answered"
    } ?: activeCalls.firstOrNull { call ->
        call.status == "active" && call.currentParticipant(currentUserId)?.status == "answered"
    }

/**
 * A call the user created does not ring back at them: only calls from someone else that are still
 * ringing overall and ringing for this user count, and the first match in list order wins.
 */
internal fun VoiceCallUiState.currentIncomingRingingCall(currentUserId: String): VoiceCallSummary? =
    activeCalls.firstOrNull { call ->
        call.status == "ringing" &&
            call.createdByUserId != currentUserId &&
            call.currentParticipant(currentUserId)?.status == "ringing"
    }

/**
 * Settings used before anything is read from storage: fixed owner, site and product fields plus
 * the hardware key's down and up intent actions, with every other group at its constructor
 * defaults.
 */
internal fun defaultSettingsSnapshot(): SettingsSnapshot =
    SettingsSnapshot(
        localeMode = LocaleMode.FOLLOW_SYSTEM,
        owner = "examplecorp",
        companyUrl = "https://www.examplecorp.example",
        productUrl = "https://www.pttservice.example",
        optionalProductName = "demoteam",
        hardwareBinding = HardwarePttBinding(
            downAction = "android.intent.action.PTT.down",
            upAction = "android.intent.action.PTT.up",
        ),
        audioCueSettings = PTTAudioCueSettings(),
        overlaySettings = PTTOverlaySettings(),
        screenWakeSettings = ScreenWakeSettings(),
        homeDisplaySettings = HomeDisplaySettings(),
        diagnosticsSettings = DeviceDiagnosticsSettings(),
        emergencySosSettings = EmergencySosSettings(),
        locationTrackingSettings = LocationTrackingSettings(),
        audioCalibrationSettings = PTTAudioCalibrationSettings(),
    )

private const val TAG = "PTTAppViewModel"
/**
 * Wait before a failed talkgroup load is tried once more.
 */
private const val TALKGROUP_RELOAD_RETRY_DELAY_MS = 5_000L
/**
 * Floor for the location report interval, so a server minimum of 0 or 2 seconds still waits 5
 * seconds between reports.
 */
private const val MIN_LOCATION_REPORT_INTERVAL_SECONDS = 5

/**
 * The one view model behind every screen. It holds the screen state and joins the repositories and
 * runtimes of the graph: the runtimes' flows reach [uiState] through the collectors, and each screen
 * action goes to the repository or runtime that does the work.
 */
class PTTAppViewModel internal constructor(
    internal val appContext: Context,
    internal val authRepository: AuthRepository,
    internal val userPreferencesRepository: UserPreferencesRepository,
    internal val sessionStore: SessionStore,
    internal val talkgroupRepository: TalkgroupRepository,
    internal val contactRepository: ContactRepository,
    internal val messagingRepository: MessagingRepository,
    internal val voiceCallRepository: VoiceCallRepository,
    internal val voiceCallRuntime: VoiceCallWebRtcRuntime,
    internal val voiceCallAlertController: VoiceCallAlertController,
    internal val aiRepository: AiRepository,
    internal val aiRealtimeRuntime: AndroidAiRealtimeRuntime,
    internal val pttRuntime: PTTControlRuntime,
    internal val emergencySosRuntime: EmergencySosRuntime,
    internal val locationProvider: AndroidGnssLocationProvider,
    internal val phoneCallInterruptionMonitor: AndroidPhoneCallInterruptionMonitor,
    internal val nativeMediaDiagnosticsRunner: NativeMediaDiagnosticsRunner,
    internal val appUpdateManager: AppUpdateManager,
    internal val deviceDiagnostics: DeviceDiagnosticsRecorder,
    internal val deviceCapabilityProfile: DeviceCapabilityProfile,
    internal val terminalProductProfile: TerminalProductProfile,
) : ViewModel() {
    /**
     * Written by this class and by the collector objects that receive this view model. Every write
     * goes through update, so concurrent writers each apply their change to the latest state.
     */
    internal val mutableUiState = MutableStateFlow(
        AppUiState(
            deviceCapabilityProfile = deviceCapabilityProfile,
            terminalProductProfile = terminalProductProfile,
        ),
    )
    /**
     * Read-only view of the state for the screens.
     */
    val uiState: StateFlow<AppUiState> = mutableUiState.asStateFlow()

    /** False until the map configuration has loaded; a permission change clears it. */
    internal var locationConfigLoaded = false

    /** The call whose standalone media runs now; blank when none. */
    internal var voiceCallMediaTargetCallId = ""

    /**
     * Serializes mergeVoiceCalls: a fetch, the list it produces and any media switch it causes all
     * finish before the next merge reads the list.
     */
    private val voiceCallMutex = Mutex()
    /**
     * Each contact load cancels this job before starting its own, so at most one search coroutine
     * is live.
     */
    private var contactSearchJob: Job? = null
    /**
     * The repeating location report loop; it is replaced on restart and cancelled on sign-out.
     */
    private var locationReportingJob: Job? = null
    /**
     * The download-and-start of a voice message; stopVoicePlayback cancels it.
     */
    private var voicePlaybackJob: Job? = null
    /**
     * The talkgroup that was selected before a direct PTT channel was taken; it is handed back
     * when the direct context ends.
     */
    private var directPttReturnChannelId = ""
    /**
     * Non-null exactly while a voice message is recording, and startVoiceMessageRecording refuses
     * to start a second recording while it is set.
     */
    private var voiceRecorder: MediaRecorder? = null
    /**
     * The cache file of the recording in progress; stopVoiceRecorder hands it out and clears it.
     */
    private var voiceRecordingFile: File? = null
    /**
     * Taken from elapsedRealtime, so the recorded duration is not affected by wall-clock changes.
     */
    private var voiceRecordingStartedAtMs = 0L
    /**
     * The player of the message now playing; stopVoicePlayback releases it and sets it back to
     * null.
     */
    private var voicePlayer: MediaPlayer? = null

    /**
     * Each flow is collected in its own coroutine, so a slow handler for one flow does not hold up
     * the others. bootstrap runs alongside these collectors, so they may receive values before the
     * stored session has been restored.
     */
    init {
        viewModelScope.launch { pttRuntime.terminalState.collect { handleTerminalFlowState(it) } }
        viewModelScope.launch { emergencySosRuntime.state.collect { applyEmergencySosState(it) } }
        viewModelScope.launch { aiRealtimeRuntime.state.collect(AiRealtimeStateCollector(this@PTTAppViewModel)) }
        viewModelScope.launch { pttRuntime.appRealtimeEvents.collect(AppRealtimeEventCollector(this@PTTAppViewModel)) }
        // Each SOS key event triggers SOS on whatever channel is selected at that moment; the
        // event's content is not read.
        viewModelScope.launch { PTTSosKeyBus.events.collect { triggerEmergencySos() } }
        viewModelScope.launch { bootstrap() }
    }

    companion object {
        /**
         * Hands the graph to PTTAppViewModelFactory, through which a ViewModelProvider creates
         * this view model with its dependencies.
         */
        fun factory(graph: AndroidAppGraph): ViewModelProvider.Factory = PTTAppViewModelFactory(graph)
    }

    // ---- Start, sign-in and sign-out

    /** Reads the stored settings and login, then restores the stored session if there is one. */
    private suspend fun bootstrap() {
        // Each stored value is read in its own runCatching, so one unreadable entry falls back
        // alone without stopping the rest. The fallbacks are an empty remembered login, the
        // current settings, locked receive and an unacknowledged vendor authorization.
        val remembered = runCatching { sessionStore.readRememberedLogin() }.getOrDefault(RememberedLogin())
        val settings = runCatching { readStoredSettings() }.getOrDefault(mutableUiState.value.settings)
        val receiveUnlocked = runCatching { sessionStore.readChannelReceiveUnlocked() }.getOrDefault(false)
        val oemAcknowledged = runCatching { sessionStore.readOemBackgroundAuthorizationAcknowledged() }.getOrDefault(false)
        // These go into the state before the session is restored, so the login form and settings
        // are in place even when restore fails.
        mutableUiState.update {
            it.copy(
                loginForm = LoginFormState(remembered.email, remembered.password, remembered.rememberAccount),
                settings = settings,
                channelReceiveUnlocked = receiveUnlocked,
                oemBackgroundAuthorizationAcknowledged = oemAcknowledged,
            )
        }
        // A failure is ignored; diagnostics keep whatever settings they had.
        runCatching { deviceDiagnostics.reloadSettings() }
        // A restore failure other than cancellation or an unsupported app version is treated as
        // having no session, which leaves the user on the login screen.
        val session = try {
            authRepository.restore()
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            handleAppVersionUnsupported(error, "restore")
            null
        }
        // A restored session that is not authenticated is ignored, just like a null one.
        if (session?.authenticated == true) onAuthenticated(session, "restore")
        // Cleared after the synchronous part of onAuthenticated has run, so the signed-in state is
        // in place before the loading screen goes.
        mutableUiState.update { it.copy(bootstrapping = false) }
        // Runs last so the guard sees the final auth state when it decides whether to show itself.
        refreshRuntimeGuard("bootstrap")
    }

    /**
     * Starts from the settings already in the state, so groups that are not stored, such as the
     * owner fields and the hardware binding, stay as they are. If any single read throws,
     * bootstrap keeps the current settings whole.
     */
    private suspend fun readStoredSettings(): SettingsSnapshot =
        mutableUiState.value.settings.copy(
            localeMode = sessionStore.readLocaleMode(),
            audioCueSettings = sessionStore.readAudioCueSettings(),
            overlaySettings = sessionStore.readOverlaySettings(),
            screenWakeSettings = sessionStore.readScreenWakeSettings(),
            homeDisplaySettings = sessionStore.readHomeDisplaySettings(),
            diagnosticsSettings = sessionStore.readDiagnosticsSettings(),
            emergencySosSettings = sessionStore.readEmergencySosSettings(),
            locationTrackingSettings = sessionStore.readLocationTrackingSettings(),
            audioCalibrationSettings = sessionStore.readAudioCalibrationSettings(),
        )

    /** The session goes to the UI first, then to the runtimes; the rosters load last. */
    private fun onAuthenticated(session: AuthSessionState, reason: String) {
        // The session goes into the state first because loadTalkgroups, restartLocationReporting
        // and mergeVoiceCalls read the signed-in flag and actor id from the state, not from this
        // parameter.
        mutableUiState.update { it.copy(auth = session, signingIn = false, errorMessage = "") }
        pttRuntime.bindSession(session)
        emergencySosRuntime.bindSession(session)
        phoneCallInterruptionMonitor.start(reason)
        // The runtime service is started here for a signed-in user and stopped again by signOut.
        PTTRuntimeServiceController.start(appContext)
        deviceDiagnostics.refreshServerControl(reason)
        loadTalkgroups(reason)
        loadContacts()
        loadConversations()
        refreshAiCapabilities(reason)
        restartLocationReporting(reason)
        // Voice calls and account preferences load one after the other in a single coroutine. A
        // failure in either is ignored, so the device's own contact name mode stays in force.
        viewModelScope.launch {
            runCatching { mergeVoiceCalls(reason) { voiceCallRepository.listActiveVoiceCalls() } }
                .onFailure { if (it is CancellationException) throw it }
            runCatching { userPreferencesRepository.getUserPreferences() }
                .onSuccess { preferences ->
                    mutableUiState.update {
                        // Only the contact name display mode is taken from the account; every
                        // other setting stays as stored on the device.
                        it.copy(
                            settings = it.settings.copy(
                                homeDisplaySettings = it.settings.homeDisplaySettings.copy(
                                    contactNameDisplayMode = preferences.contactNameDisplayMode,
                                ),
                            ),
                        )
                    }
                }
                .onFailure { if (it is CancellationException) throw it }
        }
    }

    fun updateEmail(email: String) {
        mutableUiState.update { it.copy(loginForm = it.loginForm.copy(email = email)) }
    }

    fun updatePassword(password: String) {
        mutableUiState.update { it.copy(loginForm = it.loginForm.copy(password = password)) }
    }

    /**
     * Reaches disk only at the next successful sign-in, through saveRememberedLogin.
     */
    fun updateRememberAccount(remember: Boolean) {
        mutableUiState.update { it.copy(loginForm = it.loginForm.copy(rememberAccount = remember)) }
    }

    /**
     * One attempt runs at a time: signingIn is set before the launch, so a second tap returns at
     * the check above. A blank email or password shows a fixed message without calling the server.
     */
    fun signIn() {
        val state = mutableUiState.value
        if (state.signingIn) return
        val form = state.loginForm
        // Only the email is trimmed; the password is sent exactly as typed, taken from the form
        // captured at this moment.
        val email = form.email.trim()
        if (email.isBlank() || form.password.isBlank()) {
            mutableUiState.update { it.copy(errorMessage = appContext.getString(R.string.login_invalid_credentials)) }
            return
        }
        mutableUiState.update { it.copy(signingIn = true, errorMessage = "") }
        viewModelScope.launch {
            val session = try {
                authRepository.signIn(email, form.password)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // On failure signingIn is cleared before the error shows; on success
                // onAuthenticated clears it.
                mutableUiState.update { it.copy(signingIn = false) }
                if (!handleAppVersionUnsupported(error, "sign_in")) {
                    showError(error, ProductErrorContext.LOGIN)
                }
                return@launch
            }
            // Only a remembered account keeps its password, on disk and in the form.
            val password = if (form.rememberAccount) form.password else ""
            // Storing the login is best effort; a failed write does not stop the sign-in.
            runCatching { sessionStore.saveRememberedLogin(form.rememberAccount, email, password) }
            mutableUiState.update { it.copy(loginForm = it.loginForm.copy(email = email, password = password)) }
            onAuthenticated(session, "sign_in")
        }
    }

    /** Media stops before the session is dropped; the settings and a remembered login stay. */
    fun signOut() {
        viewModelScope.launch {
            // Location reporting is cancelled first, so no report goes out once the session starts
            // being torn down.
            locationReportingJob?.cancel()
            releaseVoiceMessageMedia()
            aiRealtimeRuntime.stop("sign_out")
            voiceCallAlertController.stop("sign_out")
            voiceCallRuntime.stop("sign_out")
            voiceCallMediaTargetCallId = ""
            // A failed server sign-out still signs the user out locally.
            runCatching { authRepository.signOut() }.onFailure { if (it is CancellationException) throw it }
            // Binding an empty session state unbinds both runtimes from the account.
            val signedOut = AuthSessionState()
            pttRuntime.bindSession(signedOut)
            emergencySosRuntime.bindSession(signedOut)
            phoneCallInterruptionMonitor.stop()
            PTTRuntimeServiceController.stop(appContext)
            // The state is rebuilt from defaults, so talkgroups, contacts, conversations, calls,
            // AI mode and overlays all reset. Only the fields listed carry over, and the login
            // form carries over only when the account is remembered.
            mutableUiState.update { current ->
                AppUiState(
                    bootstrapping = false,
                    loginForm = if (current.loginForm.rememberAccount) current.loginForm else LoginFormState(),
                    settings = current.settings,
                    diagnostics = current.diagnostics,
                    appUpdate = current.appUpdate,
                    channelReceiveUnlocked = current.channelReceiveUnlocked,
                    deviceCapabilityProfile = current.deviceCapabilityProfile,
                    terminalProductProfile = current.terminalProductProfile,
                    overlayPermissionGranted = current.overlayPermissionGranted,
                    globalPttKeyAccessibilityEnabled = current.globalPttKeyAccessibilityEnabled,
                    backgroundProtection = current.backgroundProtection,
                    oemBackgroundAuthorizationAcknowledged = current.oemBackgroundAuthorizationAcknowledged,
                )
            }
        }
    }

    fun clearError() {
        mutableUiState.update { it.copy(errorMessage = "") }
    }

    /**
     * Same as clearError, for screens that call it by this name.
     */
    fun clearErrorMessage() = clearError()

    /** True when the error says this app version is no longer served; the update is then required. */
    internal fun handleAppVersionUnsupported(error: Throwable, source: String): Boolean {
        // Only an ApiException with exactly this error code counts; for anything else it returns
        // false so the caller shows its own error.
        if (error !is ApiException || error.errorCode != "app_version_unsupported") return false
        Log.w(TAG, "App version unsupported source=$source: ${error.message}")
        // The manifest comes from the exception when it is an AppVersionUnsupportedException;
        // otherwise the manifest already in the state is kept.
        mutableUiState.update {
            it.copy(
                appUpdate = AppUpdateUiState(
                    status = AppUpdateStatusKind.UPDATE_REQUIRED,
                    manifest = (error as? AppVersionUnsupportedException)?.update ?: it.appUpdate.manifest,
                ),
                errorMessage = appContext.getString(R.string.ptt_notice_update_required),
            )
        }
        return true
    }

    /**
     * Turns any error into localized text for the given context, passing R.string.request_failed
     * as the fallback resource.
     */
    private fun errorText(error: Throwable, context: ProductErrorContext): String =
        appContext.productSafeErrorMessage(error, context, R.string.request_failed)

    private fun showError(error: Throwable, context: ProductErrorContext) {
        val message = errorText(error, context)
        // A blank text leaves the current error in place rather than clearing it.
        if (message.isNotBlank()) mutableUiState.update { it.copy(errorMessage = message) }
    }

    /** Runs [block]; a failure other than cancellation becomes the top-level error. */
    private fun launchAction(source: String, context: ProductErrorContext, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // Logged with its source before the choice between the update screen and ordinary
                // error text.
                Log.w(TAG, "$source failed: ${error.message}")
                if (!handleAppVersionUnsupported(error, source)) showError(error, context)
            }
        }
    }

    // ---- Talkgroups and talking

    internal fun loadTalkgroups(reason: String = "manual") {
        viewModelScope.launch {
            // The loading flag is set and any old roster error is cleared before the server call.
            mutableUiState.update { it.copy(roster = it.roster.copy(loading = true, errorMessage = "")) }
            val items = try {
                talkgroupRepository.listAssignedTalkgroups()
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // A failed load keeps the items already shown and only clears the loading flag.
                mutableUiState.update { it.copy(roster = it.roster.copy(loading = false)) }
                if (handleAppVersionUnsupported(error, "load_talkgroups")) return@launch
                mutableUiState.update {
                    it.copy(roster = it.roster.copy(errorMessage = errorText(error, ProductErrorContext.PTT)))
                }
                // A retry that fails again is not retried once more.
                if (!reason.startsWith("retry_")) scheduleTalkgroupReloadRetry(TALKGROUP_RELOAD_RETRY_DELAY_MS, reason)
                return@launch
            }
            // A successful load replaces the roster whole, which also clears any earlier error and
            // the loading flag.
            mutableUiState.update { it.copy(roster = TalkgroupRosterState(items = items)) }
            // Selection is restored only after a successful load, and only against the fresh
            // items.
            restoreSelectedTalkgroup(items, reason)
        }
    }

    /**
     * Joins the channel the runtime, the store or the server has as current, the first of them that
     * is still assigned; with none, nothing is selected.
     */
    private suspend fun restoreSelectedTalkgroup(items: List<TalkgroupSummary>, reason: String) {
        // The runtime's state is read once. Example: with the runtime selection blank, stored "g2"
        // and server current "g1", both assigned, "g2" is joined; if "g2" were no longer assigned,
        // "g1" would be.
        val terminal = pttRuntime.terminalState.value
        val assigned = items.map { it.id }.toSet()
        val stored = runCatching { sessionStore.readSelectedChannelId() }.getOrDefault("")
        val target = listOf(terminal.selectedChannelId, stored, items.firstOrNull { it.currentSelected }?.id.orEmpty())
            .firstOrNull { it.isNotBlank() && it in assigned } ?: return
        try {
            // Selection is skipped when the runtime is already joined to the target, so a roster
            // reload does not rejoin a live channel.
            if (!(terminal.selectedChannelId == target && terminal.joined)) pttRuntime.selectChannel(target)
            maybeSetStandbyReceiveGroup(items, target)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            if (!handleAppVersionUnsupported(error, reason)) {
                Log.w(TAG, "Failed to restore talkgroup $target reason=$reason: ${error.message}")
            }
        }
    }

    /** A group channel becomes the standby receive channel unless it already is. */
    internal suspend fun maybeSetStandbyReceiveGroup(items: List<TalkgroupSummary>, channelId: String) {
        // Direct channels and channels missing from the list are skipped.
        val group = items.firstOrNull { it.id == channelId && it.mode != "direct" } ?: return
        // The store is checked first so the runtime is not told again what it already has. A
        // failed read propagates to the caller, and both callers catch it.
        if (sessionStore.readStandbyReceiveChannelId() == group.id) return
        pttRuntime.setStandbyReceiveChannel(group.id)
    }

    /**
     * The server is told first, then the runtime switches, then the local flags move. If the
     * server call fails, nothing after it runs and launchAction shows the error.
     */
    fun selectTalkgroup(channelId: String) {
        launchAction("select_talkgroup", ProductErrorContext.PTT) {
            talkgroupRepository.setCurrentTalkgroup(channelId)
            pttRuntime.selectChannel(channelId)
            mutableUiState.update { state ->
                state.copy(
                    roster = state.roster.copy(
                        items = state.roster.items.map { it.copy(currentSelected = it.id == channelId) },
                    ),
                )
            }
            // Reads the roster from the state just updated, so the standby check sees the new
            // flags.
            maybeSetStandbyReceiveGroup(mutableUiState.value.roster.items, channelId)
        }
    }

    fun updateTalkgroupReceiveEnabled(channelId: String, enabled: Boolean) {
        launchAction("update_receive_enabled", ProductErrorContext.PTT) {
            // The server's copy of the talkgroup comes back from this call and replaces the
            // matching row below.
            val updated = talkgroupRepository.updateReceiveEnabled(channelId, enabled)
            mutableUiState.update { state ->
                state.copy(
                    roster = state.roster.copy(
                        items = state.roster.items.map {
                            // The row keeps its local currentSelected flag, so a receive change
                            // does not alter which talkgroup shows as selected.
                            if (it.id == updated.id) updated.copy(currentSelected = it.currentSelected) else it
                        },
                    ),
                )
            }
            // Runs after the row is updated, so a failure here shows an error even though the new
            // receive flag is already on screen.
            talkgroupRepository.refreshTalkgroupState(channelId)
        }
    }

    fun setChannelReceiveUnlocked(unlocked: Boolean) {
        // The screen changes at once; the store write runs after it, and a failed write is
        // ignored.
        mutableUiState.update { it.copy(channelReceiveUnlocked = unlocked) }
        viewModelScope.launch { runCatching { sessionStore.saveChannelReceiveUnlocked(unlocked) } }
    }

    /** The screen PTT button: true while it is held. */
    fun setTalking(active: Boolean) {
        pttRuntime.setTalking(active)
    }

    fun handleHardwareEvent(event: PTTHardwareIntentEvent) {
        // Any phase other than DOWN ends talking.
        setTalking(event.phase == PTTHardwarePhase.DOWN)
    }

    /** SOS on the selected channel, from the screen or the SOS key. */
    fun triggerEmergencySos() {
        // The channel is read from the state at the moment of the trigger.
        emergencySosRuntime.triggerSos(mutableUiState.value.terminal.selectedChannelId)
    }

    /**
     * A new runtime notice becomes the top-level error when it should; a management event makes the
     * rosters and the session catch up, and a new selection is stored for the overlay.
     */
    internal fun applyTerminalState(state: PTTTerminalState, source: String) {
        // Compared with the terminal state the UI held before, so each runtime change is acted on
        // once.
        val previous = mutableUiState.value.terminal
        val notice = userFacingStandbyNoticeOrBlank(state.mediaNotice, state.websocketStatus, state.deviceNetworkAvailable)
        mutableUiState.update {
            it.copy(
                terminal = state,
                errorMessage = when {
                    // Example: the notice changes from "" to a readable failure, which becomes the
                    // error. When it later changes back to "" and the error still equals the old
                    // notice, the error is cleared. An unchanged notice leaves the error alone, so
                    // an error the user dismissed does not come back.
                    state.mediaNotice == previous.mediaNotice -> it.errorMessage
                    notice.shouldPromoteTerminalNoticeToError() -> notice
                    // A promoted notice goes when the runtime clears or replaces it.
                    it.errorMessage == previous.mediaNotice.trim() -> ""
                    else -> it.errorMessage
                },
            )
        }
        // Handled only when the revision changes, so the same event is not reconciled twice.
        if (state.managementRevision != previous.managementRevision && state.managementEvent.isNotBlank()) {
            Log.i(TAG, "management event ${state.managementEvent} source=$source")
            viewModelScope.launch { reconcileManagementControlEvent(state.managementEvent) }
        }
        // A change to either the id or the name stores the pair; write failures are ignored.
        if (state.selectedChannelId != previous.selectedChannelId || state.selectedChannelName != previous.selectedChannelName) {
            viewModelScope.launch {
                runCatching {
                    sessionStore.saveSelectedTalkgroupSnapshot(
                        SelectedTalkgroupSnapshot(state.selectedChannelId, state.selectedChannelName),
                    )
                }
            }
        }
    }

    /** Shows who called on a direct channel; the overlay can switch to it to answer. */
    internal fun handleDirectPttIncoming(event: AppRealtimeEvent.DirectPttIncoming) {
        // The conversation id comes from the terminal state at this moment, not from the event.
        mutableUiState.update {
            it.copy(
                directPttOverlay = DirectPttOverlayUiState(
                    visible = true,
                    peerUserId = event.peerUserId,
                    title = event.callerName,
                    conversationId = it.terminal.directCallConversationId,
                    channelId = event.channelId,
                    returnChannelId = event.returnChannelId,
                    source = "incoming",
                    switchPrompt = it.terminal.selectedChannelId != event.channelId,
                ),
            )
        }
    }

    /** Talk on a channel other than the selected one shows as a home notice. */
    internal fun handlePttIncoming(event: AppRealtimeEvent.PttIncoming) {
        // Talk on the channel already selected raises no notice.
        if (event.channelId == mutableUiState.value.terminal.selectedChannelId) return
        mutableUiState.update {
            // Blank parts are dropped: speaker "" with channel "Ops" gives "Ops", and both present
            // give "speaker · Ops".
            it.copy(
                homeRealtimeNotice = HomeRealtimeNoticeState(
                    text = listOf(event.speakerName, event.channelName).filter { part -> part.isNotBlank() }.joinToString(" · "),
                    fallbackTitle = event.channelName,
                ),
            )
        }
    }

    fun dismissDirectPttOverlay() {
        // Resetting to the default state hides the overlay and drops its data.
        mutableUiState.update { it.copy(directPttOverlay = DirectPttOverlayUiState()) }
    }

    /** Selects the caller's direct channel to answer; the group stays the one to go back to. */
    fun acceptDirectPttOverlay() {
        val overlay = mutableUiState.value.directPttOverlay
        if (!overlay.visible || overlay.channelId.isBlank()) return
        // The overlay shows that it is preparing while the runtime switches, and any earlier error
        // is cleared.
        mutableUiState.update { it.copy(directPttOverlay = overlay.copy(preparing = true, errorMessage = "")) }
        viewModelScope.launch {
            try {
                // The overlay's return channel goes to the runtime, so the group can be taken back
                // afterwards.
                pttRuntime.selectOutboundDirectChannel(overlay.channelId, overlay.returnChannelId)
                mutableUiState.update { it.copy(directPttOverlay = DirectPttOverlayUiState()) }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                if (handleAppVersionUnsupported(error, "accept_direct_ptt")) return@launch
                // On failure the overlay stays open with its error, so the user can accept again
                // or dismiss it.
                mutableUiState.update {
                    it.copy(
                        directPttOverlay = it.directPttOverlay.copy(
                            preparing = false,
                            errorMessage = errorText(error, ProductErrorContext.PTT),
                        ),
                    )
                }
            }
        }
    }

    // ---- Contacts

    internal fun loadContacts() {
        contactSearchJob?.cancel()
        // Uses the query already in the state, so a refresh repeats the current search.
        contactSearchJob = viewModelScope.launch { loadContactsFor(mutableUiState.value.contacts.query) }
    }

    /** The contacts screen's refresh. */
    fun refreshContacts() = loadContacts()

    fun updateContactQuery(query: String) {
        contactSearchJob?.cancel()
        contactSearchJob = viewModelScope.launch { loadContactsFor(query) }
    }

    /**
     * Each toggle sends the full record with one field changed, so alias, favorite and pinned
     * reach the server together.
     */
    fun toggleContactFavorite(contact: ContactSummary) =
        saveContact(contact.userId, contact.alias, !contact.favorite, contact.pinned)

    fun toggleContactPinned(contact: ContactSummary) =
        saveContact(contact.userId, contact.alias, contact.favorite, !contact.pinned)

    /**
     * The alias is trimmed, so an alias of only spaces is sent as an empty string.
     */
    fun updateContactAlias(contact: ContactSummary, alias: String) =
        saveContact(contact.userId, alias.trim(), contact.favorite, contact.pinned)

    private fun saveContact(userId: String, alias: String, favorite: Boolean, pinned: Boolean) {
        viewModelScope.launch {
            try {
                val saved = contactRepository.upsertPersonalContact(userId, alias, favorite, pinned)
                // Only a row with the same user id is replaced; a saved contact that is not in the
                // list is not added.
                mutableUiState.update { state ->
                    state.copy(
                        contacts = state.contacts.copy(
                            items = state.contacts.items.map { if (it.userId == saved.userId) saved else it },
                            errorMessage = "",
                        ),
                    )
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                if (handleAppVersionUnsupported(error, "save_contact")) return@launch
                mutableUiState.update {
                    it.copy(contacts = it.contacts.copy(errorMessage = errorText(error, ProductErrorContext.CONTACTS)))
                }
            }
        }
    }

    /**
     * The alias is preferred only in REMARK_FIRST mode, read from the settings each time this is
     * called.
     */
    private fun ContactSummary.titleForSettings(): String =
        displayPrimaryName(
            preferAlias = mutableUiState.value.settings.homeDisplaySettings.contactNameDisplayMode ==
                ContactNameDisplayMode.REMARK_FIRST,
        )

    // ---- Conversations and messages

    fun loadConversations() {
        viewModelScope.launch {
            mutableUiState.update { it.copy(conversations = it.conversations.copy(loading = true, errorMessage = "")) }
            try {
                val items = messagingRepository.listConversations()
                // Success replaces the whole list state, which clears the loading flag and any
                // error.
                mutableUiState.update { it.copy(conversations = ConversationListUiState(items = items)) }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // Failure keeps the items already shown.
                mutableUiState.update { it.copy(conversations = it.conversations.copy(loading = false)) }
                if (handleAppVersionUnsupported(error, "load_conversations")) return@launch
                mutableUiState.update {
                    it.copy(conversations = it.conversations.copy(errorMessage = errorText(error, ProductErrorContext.MESSAGING)))
                }
            }
        }
    }

    fun openDirectConversation(contact: ContactSummary) {
        openConversationWith(contact.userId, contact.titleForSettings(), null)
    }

    fun openDirectConversationFromSession(session: PTTActiveSessionSummary) {
        // A session participant has no contact record, so the title comes from pttIdentityLabel.
        openConversationWith(
            session.userId,
            pttIdentityLabel(session.displayName, session.loginCode, session.handle, session.userId),
            null,
        )
    }

    fun openConversation(conversation: ConversationSummary) {
        // Peer and title are worked out relative to the signed-in actor; a conversation without a
        // direct peer opens with a blank peer id.
        val me = mutableUiState.value.auth.actorId
        openConversationWith(
            conversation.directPeer(me)?.userId.orEmpty(),
            conversation.displayTitle(me),
            conversation,
        )
    }

    /** Without a conversation the direct one with the peer is opened, or made first. */
    private fun openConversationWith(peerUserId: String, title: String, known: ConversationSummary?) {
        // Closing first releases voice media and hands back any direct PTT channel taken for the
        // previous conversation.
        closeDirectConversation()
        // A known conversation shows at once; messages and a new conversation arrive later.
        mutableUiState.update {
            it.copy(
                directConversation = DirectConversationUiState(
                    open = true,
                    contactUserId = peerUserId,
                    contactTitle = title,
                    conversation = known,
                    loading = true,
                ),
            )
        }
        viewModelScope.launch {
            try {
                val conversation = known ?: messagingRepository.createDirectConversation(peerUserId)
                val messages = messagingRepository.listMessages(conversation.id)
                // Written only while the same peer is still open, so a slow load cannot fill a
                // conversation the user has already left.
                updateOpenConversation(peerUserId) {
                    it.copy(conversation = conversation, messages = messages, loading = false)
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                updateOpenConversation(peerUserId) { it.copy(loading = false) }
                if (handleAppVersionUnsupported(error, "open_conversation")) return@launch
                updateOpenConversation(peerUserId) { it.copy(errorMessage = errorText(error, ProductErrorContext.MESSAGING)) }
            }
        }
    }

    /** Changes the open conversation only while it is still the one with [peerUserId]. */
    private fun updateOpenConversation(
        peerUserId: String,
        transform: (DirectConversationUiState) -> DirectConversationUiState,
    ) {
        mutableUiState.update { state ->
            val current = state.directConversation
            // Example: the user opens peer A, then peer B before A's messages arrive; A's result
            // finds contactUserId set to B and is dropped. Matching is by peer, not by
            // conversation id.
            if (!current.open || current.contactUserId != peerUserId) state else state.copy(directConversation = transform(current))
        }
    }

    private fun appendOpenConversationMessage(conversationId: String, message: MessageSummary) {
        mutableUiState.update { state ->
            val current = state.directConversation
            if (current.conversation?.id != conversationId) {
                state
            } else {
                // Any message with the same id is removed before the new one is appended at the
                // end, so a message that also came in through a reload is not shown twice.
                state.copy(directConversation = current.copy(messages = current.messages.filterNot { it.id == message.id } + message))
            }
        }
    }

    fun closeDirectConversation() {
        val current = mutableUiState.value.directConversation
        releaseVoiceMessageMedia()
        // Runs only when a direct PTT channel was taken; the runtime gets back the group saved in
        // directPttReturnChannelId.
        if (current.pttChannelId.isNotBlank()) {
            restoreCurrentTalkgroupAfterDirectContext(current.pttChannelId, directPttReturnChannelId, "direct_conversation_closed")
        }
        mutableUiState.update { it.copy(directConversation = DirectConversationUiState()) }
    }

    fun updateDirectMessageDraft(text: String) {
        mutableUiState.update { it.copy(directConversation = it.directConversation.copy(draft = text)) }
    }

    /** The PTT mode talks on a direct channel with the contact; leaving it goes back to the group. */
    fun updateDirectConversationInputMode(mode: DirectConversationInputMode) {
        // The state before the change: its peer and channel id are the ones to act on.
        val current = mutableUiState.value.directConversation
        // Choosing the same mode again does nothing, so the direct channel is not created twice.
        if (current.inputMode == mode) return
        mutableUiState.update { it.copy(directConversation = it.directConversation.copy(inputMode = mode)) }
        if (mode == DirectConversationInputMode.PTT) {
            prepareDirectPtt(current.contactUserId)
        } else if (current.pttChannelId.isNotBlank()) {
            restoreCurrentTalkgroupAfterDirectContext(current.pttChannelId, directPttReturnChannelId, "direct_conversation_input_mode")
            // Cleared so a later close does not hand back the group a second time.
            mutableUiState.update { it.copy(directConversation = it.directConversation.copy(pttChannelId = "")) }
        }
    }

    /** The contact's Direct-PTT chip: the conversation opens in PTT mode. */
    fun startDirectPtt(contact: ContactSummary) {
        // openDirectConversation sets the state synchronously, so the mode change below already
        // sees this contact. Direct PTT preparation therefore starts before the messages have
        // loaded.
        openDirectConversation(contact)
        updateDirectConversationInputMode(DirectConversationInputMode.PTT)
    }

    private fun prepareDirectPtt(peerUserId: String) {
        if (peerUserId.isBlank()) return
        // Read before switching, so the group in use now becomes the channel to return to.
        val returnChannelId = pttRuntime.terminalState.value.selectedChannelId
        updateOpenConversation(peerUserId) { it.copy(pttPreparing = true, pttErrorMessage = "") }
        viewModelScope.launch {
            try {
                val direct = talkgroupRepository.createDirectTalkgroup(peerUserId)
                // Stored only once the direct talkgroup exists, so a failed creation leaves the
                // earlier return channel in place.
                directPttReturnChannelId = returnChannelId
                pttRuntime.selectOutboundDirectChannel(direct.id, returnChannelId)
                updateOpenConversation(peerUserId) { it.copy(pttChannelId = direct.id, pttPreparing = false) }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                updateOpenConversation(peerUserId) { it.copy(pttPreparing = false) }
                if (handleAppVersionUnsupported(error, "prepare_direct_ptt")) return@launch
                updateOpenConversation(peerUserId) { it.copy(pttErrorMessage = errorText(error, ProductErrorContext.PTT)) }
            }
        }
    }

    fun sendDirectTextMessage() {
        val current = mutableUiState.value.directConversation
        val conversationId = current.conversation?.id ?: return
        val text = current.draft.trim()
        // Blank drafts and taps while a send is in flight are ignored.
        if (text.isBlank() || current.sending) return
        updateOpenConversation(current.contactUserId) { it.copy(sending = true, errorMessage = "") }
        viewModelScope.launch {
            try {
                val message = messagingRepository.sendTextMessage(conversationId, text)
                appendOpenConversationMessage(conversationId, message)
                // The draft is cleared only on success, so a failed send keeps the text to try
                // again.
                updateOpenConversation(current.contactUserId) { it.copy(draft = "", sending = false) }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                updateOpenConversation(current.contactUserId) { it.copy(sending = false) }
                if (handleAppVersionUnsupported(error, "send_text_message")) return@launch
                updateOpenConversation(current.contactUserId) { it.copy(errorMessage = errorText(error, ProductErrorContext.MESSAGING)) }
            }
        }
    }

    /** Hold-to-record: an AAC file in the cache until it is sent or cancelled. */
    fun startVoiceMessageRecording() {
        val current = mutableUiState.value.directConversation
        // Recording needs a loaded conversation and no recorder already running.
        if (current.conversation == null || voiceRecorder != null) return
        // The millisecond timestamp keeps file names apart across recordings.
        val file = File(appContext.cacheDir, "voice-message-${System.currentTimeMillis()}.m4a")
        // The Context constructor exists from API 31; older devices use the deprecated no-argument
        // constructor.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(appContext) else @Suppress("DEPRECATION") MediaRecorder()
        try {
            // MediaRecorder requires this order: source, output format, encoder, output file,
            // prepare, start. A call out of order throws.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setOutputFile(file.absolutePath)
            recorder.prepare()
            recorder.start()
        } catch (error: Exception) {
            // Any failure releases the recorder and deletes the partial file; the error shows
            // under the recording controls and no recording state is set.
            recorder.release()
            file.delete()
            updateOpenConversation(current.contactUserId) {
                it.copy(voiceRecording = it.voiceRecording.copy(errorMessage = errorText(error, ProductErrorContext.MESSAGING)))
            }
            return
        }
        voiceRecorder = recorder
        voiceRecordingFile = file
        voiceRecordingStartedAtMs = SystemClock.elapsedRealtime()
        updateOpenConversation(current.contactUserId) {
            it.copy(voiceRecording = VoiceMessageRecordingUiState(recording = true))
        }
    }

    fun sendVoiceMessageRecording() {
        val recorder = voiceRecorder ?: return
        val file = voiceRecordingFile ?: return
        // Example: recording starts at elapsed 10_000 ms and send is tapped at 13_250 ms, which
        // gives 3_250 ms. The duration is taken before stopping.
        val durationMs = (SystemClock.elapsedRealtime() - voiceRecordingStartedAtMs).toInt()
        // Stopped before upload so the file is complete; the recorder is released whether or not
        // stop succeeds.
        stopVoiceRecorder(recorder)
        val current = mutableUiState.value.directConversation
        val conversationId = current.conversation?.id
        // With no conversation left, the recording is discarded.
        if (conversationId == null) {
            file.delete()
            return
        }
        // Upload state shows the duration that was measured.
        updateOpenConversation(current.contactUserId) {
            it.copy(voiceRecording = VoiceMessageRecordingUiState(uploading = true, elapsedMs = durationMs.toLong()))
        }
        viewModelScope.launch {
            try {
                val message = messagingRepository.sendVoiceMessage(conversationId, file, durationMs)
                appendOpenConversationMessage(conversationId, message)
                updateOpenConversation(current.contactUserId) { it.copy(voiceRecording = VoiceMessageRecordingUiState()) }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                updateOpenConversation(current.contactUserId) {
                    it.copy(voiceRecording = VoiceMessageRecordingUiState(errorMessage = errorText(error, ProductErrorContext.MESSAGING)))
                }
            } finally {
                // The cache file is deleted after the upload, whether it succeeded or failed, so a
                // failed send cannot be resent from it.
                file.delete()
            }
        }
    }

    fun cancelVoiceMessageRecording() {
        // Returns at once when nothing is recording, so releaseVoiceMessageMedia can call it
        // freely.
        val recorder = voiceRecorder ?: return
        // Stopping hands back the file, which is then deleted.
        stopVoiceRecorder(recorder)?.delete()
        mutableUiState.update {
            it.copy(directConversation = it.directConversation.copy(voiceRecording = VoiceMessageRecordingUiState()))
        }
    }

    /** Returns the recorded file; a recording too short to stop cleanly leaves a file to drop. */
    private fun stopVoiceRecorder(recorder: MediaRecorder): File? {
        // release still runs when stop throws.
        runCatching { recorder.stop() }
        recorder.release()
        voiceRecorder = null
        // Returns the file and clears the field in one step, so each file is handed out only once.
        return voiceRecordingFile.also { voiceRecordingFile = null }
    }

    fun toggleVoiceMessagePlayback(message: MessageSummary) {
        val playback = mutableUiState.value.directConversation.voicePlayback
        // Checked before stopping, because stopping resets the playback state.
        val wasThisMessage = playback.playingMessageId == message.id || playback.loadingMessageId == message.id
        // Any playback stops first, so only one message plays at a time.
        stopVoicePlayback()
        val asset = message.voice
        // Tapping the message that is playing or loading just stops it. A message without a voice
        // asset stops the other playback and starts nothing.
        if (wasThisMessage || asset == null) return
        setVoicePlayback(VoiceMessagePlaybackUiState(loadingMessageId = message.id))
        voicePlaybackJob = viewModelScope.launch {
            try {
                val bytes = messagingRepository.downloadVoiceMessage(asset.downloadUrl)
                // One fixed cache name is reused, so each new playback overwrites the previous
                // file.
                val file = File(appContext.cacheDir, "voice-playback.m4a")
                // The write runs on the IO dispatcher.
                withContext(Dispatchers.IO) { file.writeBytes(bytes) }
                voicePlayer = MediaPlayer().apply {
                    setDataSource(file.absolutePath)
                    // When playback ends, the player is released and the state returns to idle.
                    setOnCompletionListener { stopVoicePlayback() }
                    prepare()
                    start()
                }
                setVoicePlayback(VoiceMessagePlaybackUiState(playingMessageId = message.id))
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // On failure the player and job are cleared first, then the error is set; the
                // reset done by stopVoicePlayback would otherwise wipe it.
                stopVoicePlayback()
                setVoicePlayback(VoiceMessagePlaybackUiState(errorMessage = errorText(error, ProductErrorContext.MESSAGING)))
            }
        }
    }

    private fun setVoicePlayback(playback: VoiceMessagePlaybackUiState) {
        mutableUiState.update { it.copy(directConversation = it.directConversation.copy(voicePlayback = playback)) }
    }

    private fun stopVoicePlayback() {
        voicePlaybackJob?.cancel()
        voicePlaybackJob = null
        voicePlayer?.release()
        voicePlayer = null
        // Returns to idle, which also clears any playback error.
        setVoicePlayback(VoiceMessagePlaybackUiState())
    }

    private fun releaseVoiceMessageMedia() {
        // Ends both recording and playback; used on close, on sign-out and when the view model is
        // cleared.
        cancelVoiceMessageRecording()
        stopVoicePlayback()
    }

    /** Sends the current position into the open conversation. */
    fun sendDirectLocationMessage() {
        val current = mutableUiState.value.directConversation
        val conversationId = current.conversation?.id ?: return
        // Only one location send runs at a time.
        if (current.locationSending) return
        updateOpenConversation(current.contactUserId) { it.copy(locationSending = true, locationErrorMessage = "") }
        viewModelScope.launch {
            try {
                // currentFix can fail; the error then shows in the conversation and goes on to
                // reportDirectLocationFailure.
                val message = messagingRepository.sendLocationMessage(conversationId, locationProvider.currentFix())
                appendOpenConversationMessage(conversationId, message)
                updateOpenConversation(current.contactUserId) { it.copy(locationSending = false) }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                updateOpenConversation(current.contactUserId) {
                    it.copy(locationSending = false, locationErrorMessage = errorText(error, ProductErrorContext.MESSAGING))
                }
                reportDirectLocationFailure(error)
            }
        }
    }

    fun openLocationMessageMap(message: MessageSummary) {
        val location = message.location ?: return
        // The title falls back from the location label to the sender's display name, then to the
        // handle: a blank label and a blank display name give the handle.
        mutableUiState.update {
            it.copy(
                directConversation = it.directConversation.copy(
                    locationMap = LocationMapUiState(
                        open = true,
                        title = location.label.ifBlank { message.senderDisplayName.ifBlank { message.senderHandle } },
                        subtitle = location.address,
                        latitude = location.latitude,
                        longitude = location.longitude,
                        altitudeM = location.altitudeM,
                        accuracyM = location.accuracyM,
                        provider = location.provider,
                        capturedAt = location.capturedAt,
                    ),
                ),
            )
        }
        // The map opens at once; the config is loaded only while no load has succeeded yet.
        if (!locationConfigLoaded) viewModelScope.launch { loadLocationConfig() }
    }

    fun closeLocationMap() {
        mutableUiState.update { it.copy(directConversation = it.directConversation.copy(locationMap = LocationMapUiState())) }
    }

    private suspend fun loadLocationConfig() {
        try {
            val config = messagingRepository.getLocationConfig()
            // The flag is set only on success.
            locationConfigLoaded = true
            mutableUiState.update { it.copy(locationConfig = config) }
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            // Failure is only logged and the flag stays false, so the next caller tries again.
            Log.w(TAG, "Failed to load location config: ${error.message}")
        }
    }

    // ---- Location reporting

    /** With active tracking on, the own position is reported at the configured interval. */
    internal fun restartLocationReporting(reason: String) {
        // The old loop is cancelled first, so at most one loop runs.
        locationReportingJob?.cancel()
        // A signed-out user gets no loop.
        if (!mutableUiState.value.auth.authenticated) return
        locationReportingJob = viewModelScope.launch {
            // The config is loaded first, so the wait below uses the server's minimum interval.
            if (!locationConfigLoaded) loadLocationConfig()
            // With tracking off the job ends here, after the config load; toggling the setting
            // calls this method again.
            if (!mutableUiState.value.settings.locationTrackingSettings.activeTrackingEnabled) return@launch
            Log.i(TAG, "location reporting started reason=$reason")
            while (isActive) {
                try {
                    messagingRepository.reportLocation(locationProvider.currentFix())
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    // A failed report is handed on and the loop carries on.
                    reportOwnLocationFailure(error)
                }
                // Example: a server minimum of 0 or 3 seconds waits 5 seconds, and 30 waits 30.
                // The value is read each round, so a config change applies at the next wait.
                val intervalSeconds = mutableUiState.value.locationConfig.reportMinIntervalSeconds
                    .coerceAtLeast(MIN_LOCATION_REPORT_INTERVAL_SECONDS)
                delay(intervalSeconds * 1_000L)
            }
        }
    }

    /** The device's location status, with the failure that led to it, goes to the server. */
    internal suspend fun reportLocationStatus(status: String, source: String, error: Throwable?) {
        // Failures here are only logged, so reporting a location problem cannot itself throw into
        // the caller.
        try {
            messagingRepository.reportLocationStatus(
                locationProvider.currentStatus(
                    mode = status,
                    activeTrackingEnabled = mutableUiState.value.settings.locationTrackingSettings.activeTrackingEnabled,
                    provider = source,
                    error = error,
                ),
            )
        } catch (failure: Throwable) {
            if (failure is CancellationException) throw failure
            Log.w(TAG, "Failed to report location status $status: ${failure.message}")
        }
    }

    // ---- Realtime events

    /** Catches up on the conversation events missed while the socket was down. */
    internal suspend fun handleAppRealtimeReady(currentSequence: Long) {
        // Without an actor id there is no cursor to read or save.
        val me = mutableUiState.value.auth.actorId
        if (me.isBlank()) return
        try {
            // Example: a stored cursor of 100 with a current sequence of 250 fetches pages after
            // 100, handles their conversation events, and moves the cursor to each page's
            // nextAfter until it reaches 250.
            var cursor = sessionStore.readRealtimeSyncCursor(me)
            if (cursor <= 0L) {
                // A first start has nothing to catch up on: the lists load fresh.
                sessionStore.saveRealtimeSyncCursor(me, currentSequence)
            }
            while (cursor in 1 until currentSequence) {
                val page = messagingRepository.listSyncEvents(cursor)
                // Only conversation events are replayed. A payload that fails to parse is passed
                // on as null, and the event is still handled.
                page.items.filter { it.scope == "conversation" }.forEach { event ->
                    handleConversationRealtimeEvent(
                        sequence = event.sequence,
                        conversationId = event.conversationId,
                        eventType = event.type,
                        actorUserId = event.actorUserId,
                        payload = runCatching { defaultJson().parseToJsonElement(event.payloadJson).jsonObject }.getOrNull(),
                        createdAt = event.createdAt,
                        delivery = "catch_up",
                    )
                }
                // An empty page, or a nextAfter that does not move past the cursor, ends the loop;
                // without this, a server that repeats a page would loop forever.
                if (page.items.isEmpty() || page.nextAfter <= cursor) break
                cursor = page.nextAfter
                // Saved after each page, so an interrupted catch-up resumes from there.
                sessionStore.saveRealtimeSyncCursor(me, cursor)
            }
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            Log.w(TAG, "Realtime catch-up failed: ${error.message}")
        }
        // The list and the calls refresh even when catch-up failed, so anything it missed still
        // reaches the screen.
        loadConversations()
        try {
            mergeVoiceCalls("realtime_ready") { voiceCallRepository.listActiveVoiceCalls() }
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            Log.w(TAG, "Voice call refresh failed: ${error.message}")
        }
    }

    /**
     * The open conversation reloads its messages; a live message elsewhere shows as a home notice.
     */
    internal suspend fun handleConversationRealtimeEvent(
        sequence: Long,
        conversationId: String,
        eventType: String,
        actorUserId: String,
        payload: JsonObject?,
        createdAt: String,
        delivery: String,
    ) {
        val state = mutableUiState.value
        val me = state.auth.actorId
        // Each event's sequence is saved as it is handled, in catch-up as well as live. A failed
        // save is ignored.
        runCatching { sessionStore.saveRealtimeSyncCursor(me, sequence) }
        val open = state.directConversation
        // The state read at the start decides whether this conversation is open.
        if (open.open && open.conversation?.id == conversationId) {
            try {
                // The whole message list is reloaded rather than patched from the payload.
                val messages = messagingRepository.listMessages(conversationId)
                mutableUiState.update {
                    // Checked again after the fetch, so a conversation that was closed or changed
                    // meanwhile is not overwritten.
                    if (it.directConversation.conversation?.id != conversationId) it
                    else it.copy(directConversation = it.directConversation.copy(messages = messages))
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                Log.w(TAG, "Failed to reload conversation $conversationId after $eventType: ${error.message}")
            }
        } else if (delivery == "live" && eventType == "message.created" && actorUserId != me) {
            // A notice comes only from a live new message by someone else; catch-up events and the
            // user's own messages raise none. A message that cannot be decoded gives null, so the
            // notice has blank text and title but still carries the conversation id.
            val message = payload?.get("message")?.let { element ->
                runCatching { defaultJson().decodeFromJsonElement(MessageDto.serializer(), element).toMessageSummary() }.getOrNull()
            }
            val sender = message?.let { it.senderDisplayName.ifBlank { it.senderHandle } }.orEmpty()
            mutableUiState.update {
                it.copy(
                    homeRealtimeNotice = HomeRealtimeNoticeState(
                        text = message?.text.orEmpty().ifBlank { sender },
                        conversationId = conversationId,
                        fallbackTitle = sender,
                    ),
                )
            }
        }
        // Only live events reload the list here; catch-up reloads it once, at the end of
        // handleAppRealtimeReady.
        if (delivery == "live") {
            Log.i(TAG, "conversation event $eventType sequence=$sequence at $createdAt")
            loadConversations()
        }
    }

    /** A notification with text shows as a home notice; the conversation list catches up. */
    internal fun handleNotificationRealtimeEvent(
        sequence: Long,
        conversationId: String,
        eventType: String,
        payload: JsonObject?,
    ) {
        Log.i(TAG, "notification event $eventType sequence=$sequence")
        // The first of text, body and title that holds a non-blank primitive wins; a key that
        // holds an object or array is skipped.
        val text = listOf("text", "body", "title")
            .firstNotNullOfOrNull { key -> payload?.get(key)?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }?.takeIf { it.isNotBlank() } }
        // No notice appears while that conversation is open.
        if (text != null && mutableUiState.value.directConversation.conversation?.id != conversationId) {
            mutableUiState.update {
                it.copy(homeRealtimeNotice = HomeRealtimeNoticeState(text = text, conversationId = conversationId))
            }
        }
        loadConversations()
    }

    internal suspend fun handleVoiceCallRealtimeEvent(event: VoiceCallEventDto) {
        val call = event.call?.toVoiceCallSummary()
        try {
            // An event that carries the call replaces that call in the list; one without it
            // refetches all active calls. Both run under the merge lock, and failures are only
            // logged.
            if (call != null) {
                mergeVoiceCalls("realtime_${event.type}") { calls -> calls.filterNot { it.id == call.id } + call }
            } else {
                mergeVoiceCalls("realtime_${event.type}") { voiceCallRepository.listActiveVoiceCalls() }
            }
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            Log.w(TAG, "Voice call event ${event.type} for ${event.callId} failed: ${error.message}")
        }
    }

    /** Opens the conversation the notice is about; a notice without one is only cleared. */
    fun openHomeRealtimeNotice() {
        val notice = mutableUiState.value.homeRealtimeNotice
        // Cleared before opening, so a second tap does nothing.
        mutableUiState.update { it.copy(homeRealtimeNotice = HomeRealtimeNoticeState()) }
        if (notice.conversationId.isBlank()) return
        viewModelScope.launch {
            // The local list is checked first, then the server's. A failed server call counts as
            // not found, and nothing opens.
            val known = mutableUiState.value.conversations.items.firstOrNull { it.id == notice.conversationId }
            val conversation = known ?: runCatching { messagingRepository.listConversations() }
                .getOrDefault(emptyList())
                .firstOrNull { it.id == notice.conversationId }
            if (conversation != null) openConversation(conversation)
        }
    }

    // ---- Voice calls

    /**
     * Applies a change to the call list, keeps the calls the user can see, rings for an incoming call
     * and moves the standalone media to the call the user is in. What [transform] fetches is fetched
     * under the lock, so an event that comes meanwhile is applied after it, not overwritten by it.
     */
    private suspend fun mergeVoiceCalls(
        source: String,
        currentCallId: () -> String? = { null },
        transform: suspend (List<VoiceCallSummary>) -> List<VoiceCallSummary>,
    ) {
        voiceCallMutex.withLock {
            val me = mutableUiState.value.auth.actorId
            // transform runs under the lock on the list in the state. The visibility filter then
            // removes calls the user is neither ringing in nor has answered, so a declined or
            // ended call leaves the list.
            val calls = transform(mutableUiState.value.voiceCalls.activeCalls).filter { it.isVisibleVoiceCallFor(me) }
            // Example: with calls c1 and c2, a currentCallId lambda that returns "c2" makes c2
            // current. If the lambda returns null, the previous current id is kept, and an id that
            // is not in the list becomes blank.
            mutableUiState.update { state ->
                val current = (currentCallId() ?: state.voiceCalls.currentCallId).takeIf { id -> calls.any { it.id == id } }.orEmpty()
                state.copy(voiceCalls = state.voiceCalls.copy(activeCalls = calls, currentCallId = current))
            }
            val voiceCalls = mutableUiState.value.voiceCalls
            val ringing = voiceCalls.currentIncomingRingingCall(me)
            // The alert follows the list: it starts for the incoming ringing call and stops, with
            // the source as the reason, when there is none.
            if (ringing != null) voiceCallAlertController.start(ringing.id) else voiceCallAlertController.stop(source)
            val target = voiceCalls.currentMediaTarget(me)
            val previous = voiceCallMediaTargetCallId
            // Media moves only when the target changes; the previous id is passed along with the
            // new target.
            if (target?.id.orEmpty() != previous) {
                voiceCallMediaTargetCallId = target?.id.orEmpty()
                syncVoiceCallMediaForState(target, source, previous)
            }
        }
    }

    private fun runVoiceCallAction(source: String, makesCurrent: Boolean, action: suspend () -> VoiceCallSummary) {
        // The action is shown as running before the coroutine starts.
        mutableUiState.update { it.copy(voiceCalls = it.voiceCalls.copy(actionInProgress = true, errorMessage = "")) }
        viewModelScope.launch {
            try {
                // callId is set inside transform, which runs before the state update that reads
                // it. A started or answered call therefore becomes current, while decline and
                // hangup pass null and keep the current id.
                var callId: String? = null
                // The server action runs under the merge lock, so a realtime event for the same
                // call is applied after it and cannot be overwritten by it.
                mergeVoiceCalls(source, { callId.takeIf { makesCurrent } }) { calls ->
                    val call = action().also { callId = it.id }
                    // The progress flag clears as soon as the server answers, before the merge
                    // finishes.
                    mutableUiState.update { it.copy(voiceCalls = it.voiceCalls.copy(actionInProgress = false)) }
                    calls.filterNot { it.id == call.id } + call
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // The progress flag is cleared before the error is routed.
                mutableUiState.update { it.copy(voiceCalls = it.voiceCalls.copy(actionInProgress = false)) }
                if (handleAppVersionUnsupported(error, source)) return@launch
                mutableUiState.update {
                    it.copy(voiceCalls = it.voiceCalls.copy(errorMessage = errorText(error, ProductErrorContext.VOICE_CALL)))
                }
                // With no call there is no call panel to show it, so it shows as the app's error.
                if (mutableUiState.value.voiceCalls.activeCalls.isEmpty()) showError(error, ProductErrorContext.VOICE_CALL)
            }
        }
    }

    fun startDirectVoiceCall(contact: ContactSummary) =
        runVoiceCallAction("start_direct_call", makesCurrent = true) { voiceCallRepository.createDirectVoiceCall(contact.userId) }

    fun startGroupVoiceCall(contacts: List<ContactSummary>) =
        runVoiceCallAction("start_group_call", makesCurrent = true) {
            // Every selected contact joins by user id.
            voiceCallRepository.createGroupVoiceCall(contacts.map { it.userId })
        }

    fun answerVoiceCall(callId: String) =
        runVoiceCallAction("answer_call", makesCurrent = true) { voiceCallRepository.answerVoiceCall(callId) }

    fun declineVoiceCall(callId: String) =
        runVoiceCallAction("decline_call", makesCurrent = false) { voiceCallRepository.declineVoiceCall(callId) }

    fun hangupVoiceCall(callId: String) =
        runVoiceCallAction("hangup_call", makesCurrent = false) { voiceCallRepository.hangupVoiceCall(callId) }

    fun setVoiceCallSpeakerEnabled(enabled: Boolean) {
        // The runtime switches first, then the state records the choice.
        voiceCallRuntime.setSpeakerEnabled(enabled)
        mutableUiState.update { it.copy(voiceCalls = it.voiceCalls.copy(speakerEnabled = enabled)) }
    }

    // ---- AI mode

    internal fun refreshAiCapabilities(reason: String) {
        viewModelScope.launch {
            mutableUiState.update { it.copy(aiMode = it.aiMode.copy(loading = true)) }
            try {
                val capabilities = aiRepository.getCapabilities()
                // Success stores the capabilities and clears the loading flag.
                mutableUiState.update { it.copy(aiMode = it.aiMode.copy(capabilities = capabilities, loading = false)) }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // On failure, capabilities loaded earlier stay in place.
                mutableUiState.update { it.copy(aiMode = it.aiMode.copy(loading = false)) }
                if (handleAppVersionUnsupported(error, "ai_capabilities_$reason")) return@launch
                mutableUiState.update {
                    it.copy(aiMode = it.aiMode.copy(errorMessage = errorText(error, ProductErrorContext.AI)))
                }
            }
        }
    }

    fun openAiMode() {
        // The error is cleared, and capabilities are refreshed on every open.
        mutableUiState.update { it.copy(aiMode = it.aiMode.copy(open = true, errorMessage = "")) }
        refreshAiCapabilities("ai_mode_open")
    }

    fun closeAiMode() {
        // The runtime stops before the state resets, so no voice session outlives the panel.
        aiRealtimeRuntime.stop("ai_mode_closed")
        mutableUiState.update { it.copy(aiMode = it.aiMode.copy(open = false, pttHolding = false, realtimeEnabled = false)) }
    }

    /** A voice session of the tab being left stops. */
    fun selectAiModeTab(tab: AiModeTab) {
        // Picking the current tab again does nothing and keeps any session running.
        if (mutableUiState.value.aiMode.selectedTab == tab) return
        aiRealtimeRuntime.stop("ai_tab_changed")
        mutableUiState.update {
            it.copy(aiMode = it.aiMode.copy(selectedTab = tab, pttHolding = false, realtimeEnabled = false))
        }
    }

    fun setAiSpeakerEnabled(enabled: Boolean) {
        aiRealtimeRuntime.setSpeakerEnabled(enabled)
    }

    fun updateAiChatDraft(text: String) {
        mutableUiState.update { it.copy(aiMode = it.aiMode.copy(chatInput = text)) }
    }

    /** Hold-to-talk with the assistant: true while held; the reply plays after release. */
    fun setAiPushToTalkHolding(holding: Boolean) {
        val aiMode = mutableUiState.value.aiMode
        // An event with the same value as the current one is ignored, so a held key does not
        // restart the stream.
        if (holding == aiMode.pttHolding) return
        if (holding) {
            val contract = aiMode.capabilities.aiPushToTalkContract
            // When push-to-talk is not available, the error shows and holding stays false.
            if (!aiMode.capabilities.androidPushToTalkReady || contract == null) {
                mutableUiState.update { it.copy(aiMode = it.aiMode.copy(errorMessage = appContext.getString(R.string.ai_mode_status_unavailable))) }
                return
            }
            aiRealtimeRuntime.startPushToTalk(contract)
        } else {
            aiRealtimeRuntime.releasePushToTalk()
        }
        // Recorded only after the runtime call has returned.
        mutableUiState.update { it.copy(aiMode = it.aiMode.copy(pttHolding = holding)) }
    }

    fun setAiRealtimeEnabled(enabled: Boolean) {
        val aiMode = mutableUiState.value.aiMode
        // A request with the current value is ignored; when not available, the error shows and the
        // flag stays off.
        if (enabled == aiMode.realtimeEnabled) return
        if (enabled) {
            val contract = aiMode.capabilities.realtimeVoiceContract
            if (!aiMode.capabilities.androidRealtimeVoiceReady || contract == null) {
                mutableUiState.update { it.copy(aiMode = it.aiMode.copy(errorMessage = appContext.getString(R.string.ai_mode_status_unavailable))) }
                return
            }
            aiRealtimeRuntime.startRealtime(contract)
        } else {
            aiRealtimeRuntime.stopRealtime()
        }
        mutableUiState.update { it.copy(aiMode = it.aiMode.copy(realtimeEnabled = enabled)) }
    }

    // ---- Settings

    /** The change shows at once; the changed group is then stored. */
    private fun changeSettings(
        transform: (SettingsSnapshot) -> SettingsSnapshot,
        save: suspend (SettingsSnapshot) -> Unit,
    ) {
        // update can run transform more than once when writes collide, so a transform must not
        // have side effects.
        mutableUiState.update { it.copy(settings = transform(it.settings)) }
        // The snapshot saved is the state just after this change.
        val next = mutableUiState.value.settings
        viewModelScope.launch {
            try {
                // A save failure is only logged; the screen keeps the new value.
                save(next)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                Log.w(TAG, "Failed to save settings: ${error.message}")
            }
        }
    }

    fun updateLocaleMode(mode: LocaleMode) =
        changeSettings({ it.copy(localeMode = mode) }) { sessionStore.saveLocaleMode(it.localeMode) }

    fun updatePressCueEnabled(enabled: Boolean) =
        changeSettings({ it.copy(audioCueSettings = it.audioCueSettings.copy(playPressCue = enabled)) }) {
            sessionStore.saveAudioCueSettings(it.audioCueSettings)
        }

    fun updateReleaseCueEnabled(enabled: Boolean) =
        changeSettings({ it.copy(audioCueSettings = it.audioCueSettings.copy(playReleaseCue = enabled)) }) {
            sessionStore.saveAudioCueSettings(it.audioCueSettings)
        }

    fun updateScreenOffPttWithoutWake(enabled: Boolean) =
        changeSettings({ it.copy(screenWakeSettings = it.screenWakeSettings.copy(screenOffPttWithoutWake = enabled)) }) {
            sessionStore.saveScreenWakeSettings(it.screenWakeSettings)
        }

    fun updateHideScreenPtt(hidden: Boolean) =
        changeSettings({ it.copy(homeDisplaySettings = it.homeDisplaySettings.copy(hideScreenPtt = hidden)) }) {
            sessionStore.saveHomeDisplaySettings(it.homeDisplaySettings)
        }

    /** Kept on the device and on the account. */
    fun updateContactNameDisplayMode(mode: ContactNameDisplayMode) =
        changeSettings({ it.copy(homeDisplaySettings = it.homeDisplaySettings.copy(contactNameDisplayMode = mode)) }) {
            sessionStore.saveHomeDisplaySettings(it.homeDisplaySettings)
            // The account copy is updated only when signed in. A failure there is logged, and the
            // device copy has already been saved.
            if (mutableUiState.value.auth.authenticated) userPreferencesRepository.updateContactNameDisplayMode(mode)
        }

    fun updateEmergencySosFlashAlarmEnabled(enabled: Boolean) =
        changeSettings({ it.copy(emergencySosSettings = it.emergencySosSettings.copy(flashAlarmEnabled = enabled)) }) {
            sessionStore.saveEmergencySosSettings(it.emergencySosSettings)
        }

    fun updateEmergencySosPhotoCaptureEnabled(enabled: Boolean) =
        changeSettings({ it.copy(emergencySosSettings = it.emergencySosSettings.copy(photoCaptureEnabled = enabled)) }) {
            sessionStore.saveEmergencySosSettings(it.emergencySosSettings)
        }

    fun updateLocationActiveTrackingEnabled(enabled: Boolean) {
        changeSettings({ it.copy(locationTrackingSettings = it.locationTrackingSettings.copy(activeTrackingEnabled = enabled)) }) {
            sessionStore.saveLocationTrackingSettings(it.locationTrackingSettings)
        }
        // The restart reads the setting inside its coroutine, after the update above, so it sees
        // the new value.
        restartLocationReporting("settings")
    }

    fun updateDiagnosticsUploadEnabled(enabled: Boolean) {
        changeSettings({ it.copy(diagnosticsSettings = it.diagnosticsSettings.copy(uploadEnabled = enabled)) }) {
            sessionStore.saveDiagnosticsSettings(it.diagnosticsSettings)
        }
        // The diagnostics recorder changes at once, separately from the save.
        deviceDiagnostics.setEnabled(enabled)
    }

    fun updateOverlayEnabled(enabled: Boolean) {
        changeSettings({ it.copy(overlaySettings = it.overlaySettings.copy(enabled = enabled)) }) {
            sessionStore.saveOverlaySettings(it.overlaySettings)
            // The overlay service starts or stops only after the setting has been stored.
            if (enabled) PTTOverlayServiceController.start(appContext) else PTTOverlayServiceController.stop(appContext)
        }
        // The overlay permission issue depends on the enabled flag, so the guard is recomputed.
        refreshRuntimeGuard("overlay_setting")
    }

    fun updateOverlayMode(mode: PTTOverlayMode) =
        changeSettings({ it.copy(overlaySettings = it.overlaySettings.copy(mode = mode)) }) {
            sessionStore.saveOverlaySettings(it.overlaySettings)
            // Only a running overlay is refreshed.
            if (it.overlaySettings.enabled) PTTOverlayServiceController.refresh(appContext)
        }

    fun updateAccountDisplayName(displayName: String) {
        // Blank names, and requests while a save is in progress, are ignored.
        if (displayName.isBlank() || mutableUiState.value.accountDisplayNameSaving) return
        mutableUiState.update { it.copy(accountDisplayNameSaving = true) }
        viewModelScope.launch {
            try {
                val session = authRepository.updateDisplayName(displayName)
                // The session the server returns replaces auth whole.
                mutableUiState.update { it.copy(auth = session, accountDisplayNameSaving = false) }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                mutableUiState.update { it.copy(accountDisplayNameSaving = false) }
                if (!handleAppVersionUnsupported(error, "update_display_name")) showError(error, ProductErrorContext.GENERAL_ACTION)
            }
        }
    }

    internal fun runNativeMediaProbe(stage: NativeMediaProbeStage) {
        // Only one probe runs at a time.
        if (mutableUiState.value.diagnostics.running) return
        mutableUiState.update { it.copy(diagnostics = it.diagnostics.copy(running = true, lastStage = stage)) }
        viewModelScope.launch {
            // The outcome replaces the diagnostics state whole, recording the stage the outcome
            // reports.
            val outcome = nativeMediaDiagnosticsRunner.run(stage)
            mutableUiState.update {
                it.copy(
                    diagnostics = NativeMediaDiagnosticsState(
                        running = false,
                        lastStage = outcome.stage,
                        lastSuccess = outcome.success,
                        lastMessage = outcome.message,
                    ),
                )
            }
        }
    }

    // ---- App update

    fun checkAppUpdate() {
        val status = mutableUiState.value.appUpdate.status
        // Ignored while a check or download is in progress.
        if (status == AppUpdateStatusKind.CHECKING || status == AppUpdateStatusKind.DOWNLOADING) return
        mutableUiState.update { it.copy(appUpdate = it.appUpdate.copy(status = AppUpdateStatusKind.CHECKING, errorMessage = "")) }
        viewModelScope.launch {
            try {
                val manifest = appUpdateManager.checkForUpdate()
                // A forced update wins even with no package. Otherwise no available update means
                // up to date, and an available update without a package is NO_FEED.
                val next = when {
                    manifest.forceUpdate -> AppUpdateStatusKind.UPDATE_REQUIRED
                    !manifest.updateAvailable -> AppUpdateStatusKind.UP_TO_DATE
                    manifest.packageInfo == null -> AppUpdateStatusKind.NO_FEED
                    else -> AppUpdateStatusKind.UPDATE_AVAILABLE
                }
                // A fresh update state, which also clears any earlier error.
                mutableUiState.update { it.copy(appUpdate = AppUpdateUiState(status = next, manifest = manifest)) }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // An unsupported version has already set UPDATE_REQUIRED through
                // handleAppVersionUnsupported.
                if (handleAppVersionUnsupported(error, "check_app_update")) return@launch
                mutableUiState.update {
                    it.copy(
                        appUpdate = it.appUpdate.copy(
                            status = AppUpdateStatusKind.ERROR,
                            errorMessage = errorText(error, ProductErrorContext.UPDATE),
                        ),
                    )
                }
            }
        }
    }

    /** Without a checked update this checks first. */
    fun downloadAndInstallAppUpdate() {
        val appUpdate = mutableUiState.value.appUpdate
        val manifest = appUpdate.manifest
        // With no package to download, a check runs instead.
        if (manifest?.packageInfo == null) {
            checkAppUpdate()
            return
        }
        if (appUpdate.status == AppUpdateStatusKind.DOWNLOADING) return
        mutableUiState.update { it.copy(appUpdate = it.appUpdate.copy(status = AppUpdateStatusKind.DOWNLOADING, errorMessage = "")) }
        viewModelScope.launch {
            try {
                val result = appUpdateManager.downloadVerifyAndOpenInstaller(manifest)
                // Order matters: installer launched, then permission required, then permission
                // settings unavailable; anything else means no installer could be opened.
                val next = when {
                    result.installerLaunched -> AppUpdateStatusKind.INSTALLER_OPENED
                    result.installPermissionRequired -> AppUpdateStatusKind.INSTALL_PERMISSION_REQUIRED
                    result.installPermissionSettingsUnavailable -> AppUpdateStatusKind.INSTALL_PERMISSION_UNAVAILABLE
                    else -> AppUpdateStatusKind.INSTALLER_UNAVAILABLE
                }
                mutableUiState.update { it.copy(appUpdate = it.appUpdate.copy(status = next)) }
            } catch (error: Throwable) {
                // Unlike the check, an unsupported-version error here shows as an ordinary
                // download error.
                if (error is CancellationException) throw error
                mutableUiState.update {
                    it.copy(
                        appUpdate = it.appUpdate.copy(
                            status = AppUpdateStatusKind.ERROR,
                            errorMessage = errorText(error, ProductErrorContext.UPDATE),
                        ),
                    )
                }
            }
        }
    }

    // ---- Runtime guard and background protection

    /**
     * Reads what keeps PTT working in the background (permissions, battery optimization, overlay,
     * the global key service) into the state; the guard shows the missing ones to a signed-in user.
     */
    fun refreshRuntimeGuard(trigger: String) {
        val powerManager = appContext.getSystemService(PowerManager::class.java)
        // A missing PowerManager counts as battery optimization still applying.
        val batteryIgnored = powerManager?.isIgnoringBatteryOptimizations(appContext.packageName) == true
        val overlayGranted = Settings.canDrawOverlays(appContext)
        val state = mutableUiState.value
        val issues = buildList {
            if (!granted(Manifest.permission.RECORD_AUDIO)) add(RuntimeGuardIssueKind.MICROPHONE_PERMISSION)
            // The notification permission exists only from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !granted(Manifest.permission.POST_NOTIFICATIONS)) {
                add(RuntimeGuardIssueKind.NOTIFICATION_PERMISSION)
            }
            if (!batteryIgnored) add(RuntimeGuardIssueKind.BATTERY_OPTIMIZATION)
            // The vendor step is listed only when vendor settings exist and the user has not
            // confirmed it.
            if (state.backgroundProtection.oemSettingsAvailable && !state.oemBackgroundAuthorizationAcknowledged) {
                add(RuntimeGuardIssueKind.OEM_BACKGROUND_AUTHORIZATION)
            }
            // The overlay permission matters only while the overlay is enabled.
            if (state.settings.overlaySettings.enabled && !overlayGranted) add(RuntimeGuardIssueKind.OVERLAY_PERMISSION)
        }
        // The guard is visible only for a signed-in user with at least one issue; the issue list
        // is stored either way.
        mutableUiState.update {
            it.copy(
                overlayPermissionGranted = overlayGranted,
                globalPttKeyAccessibilityEnabled = PTTGlobalKeyAccessibilityHelper.isEnabled(appContext),
                backgroundProtection = it.backgroundProtection.copy(
                    manufacturer = Build.MANUFACTURER.orEmpty(),
                    model = Build.MODEL.orEmpty(),
                    batteryOptimizationSupported = true,
                    batteryOptimizationIgnored = batteryIgnored,
                ),
                runtimeGuard = RuntimeGuardState(
                    visible = it.auth.authenticated && issues.isNotEmpty(),
                    trigger = trigger,
                    checkedAtElapsedMs = SystemClock.elapsedRealtime(),
                    issues = issues,
                ),
            )
        }
        // The last runtime incident time arrives later from the store; a failed read leaves the
        // previous value.
        viewModelScope.launch {
            runCatching { sessionStore.readRuntimeSurvivalSnapshot() }.onSuccess { survival ->
                mutableUiState.update {
                    it.copy(backgroundProtection = it.backgroundProtection.copy(lastRuntimeIncidentAtMs = survival.lastIncidentAtMs))
                }
            }
        }
    }

    private fun granted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

    fun dismissRuntimeGuard() {
        // Only hides the guard; the next refresh shows it again if issues remain.
        mutableUiState.update { it.copy(runtimeGuard = it.runtimeGuard.copy(visible = false)) }
    }

    /** The user has allowed the app in the vendor's background settings. */
    fun acknowledgeOemBackgroundAuthorization() {
        mutableUiState.update { it.copy(oemBackgroundAuthorizationAcknowledged = true) }
        viewModelScope.launch { runCatching { sessionStore.saveOemBackgroundAuthorizationAcknowledged(true) } }
        // Recomputed so the vendor issue disappears at once.
        refreshRuntimeGuard("oem_acknowledged")
    }

    override fun onCleared() {
        // The recorder and player held by this view model are released before it goes.
        releaseVoiceMessageMedia()
        super.onCleared()
    }
}
