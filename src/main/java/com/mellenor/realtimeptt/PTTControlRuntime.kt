/*
 * Keeps one signed-in session's push-to-talk control state. Binding a session opens a realtime
 * WebSocket to the core URL, or to an edge endpoint taken from a stored runtime assignment.
 * Selecting a channel joins it over HTTP, and a heartbeat loop keeps that membership alive. A key
 * press goes through startLocalTalk and stopLocalTalk, which launch floor request and release
 * jobs; each job races a realtime command against an HTTP call, and their answers update the
 * cached channel state and the local talk phase. Floor events that arrive on the socket go through
 * applyPTTEvent, which also enters and leaves inbound talk. Socket, heartbeat and
 * publisher-prepare generation counters let late callbacks and jobs see that they are stale and
 * stop.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.os.SystemClock
import android.util.Log

import com.mellenor.realtimeptt.core.model.TalkgroupSummary
import com.mellenor.realtimeptt.core.network.AndroidRuntimeEnvironment
import com.mellenor.realtimeptt.core.network.ApiException
import com.mellenor.realtimeptt.core.network.ManagementEventDto
import com.mellenor.realtimeptt.core.network.PttAudioFrameDto
import com.mellenor.realtimeptt.core.network.PttChannelDto
import com.mellenor.realtimeptt.core.network.PttChannelStateDto
import com.mellenor.realtimeptt.core.network.PttCommandResponseDto
import com.mellenor.realtimeptt.core.network.PttEventDto
import com.mellenor.realtimeptt.core.network.PttFloorStateDto
import com.mellenor.realtimeptt.core.network.PttHeartbeatChannelResultDto
import com.mellenor.realtimeptt.core.network.PttHeartbeatChannelsRequestDto
import com.mellenor.realtimeptt.core.network.PttRealtimeCommandDto
import com.mellenor.realtimeptt.core.network.PttRealtimeCommandResultDto
import com.mellenor.realtimeptt.core.network.PttSessionPresenceDto
import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentDto
import com.mellenor.realtimeptt.core.network.RuntimeNetworkProbeCandidateDto
import com.mellenor.realtimeptt.core.network.RuntimeNetworkProbeChallengeDto
import com.mellenor.realtimeptt.core.network.RuntimeNetworkProbeObservationDto
import com.mellenor.realtimeptt.core.network.RuntimeNetworkProbeObservationRequestDto
import com.mellenor.realtimeptt.core.network.RuntimeNetworkProbeSampleRequestDto
import com.mellenor.realtimeptt.core.network.WsClientMessageDto
import com.mellenor.realtimeptt.core.network.requireBody
import com.mellenor.realtimeptt.core.network.requireData
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import com.mellenor.realtimeptt.feature.contacts.contactIdentityLabel
import com.mellenor.realtimeptt.feature.ptt.PTTActiveSessionSummary
import com.mellenor.realtimeptt.feature.ptt.PTTAudioLevelSnapshot
import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState

import java.io.IOException
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

/**
 * Highest runtime-assignment schema this runtime reads. resolveRealtimeConnectTarget treats a
 * stored assignment with a larger schemaVersion as if nothing were stored.
 */
private const val RUNTIME_ASSIGNMENT_SCHEMA_VERSION = 1

/**
 * A network probe challenge with a larger schemaVersion, or with an empty candidate list, is
 * skipped, and the assignment is used as delivered.
 */
private const val RUNTIME_NETWORK_PROBE_SCHEMA_VERSION = 1

/**
 * Set by markAppVersionUnsupported. While websocketStatus holds this value,
 * repairRealtimeControlAfterHealthyHeartbeat schedules no reconnect.
 */
internal const val WEBSOCKET_STATUS_APP_UPDATE_REQUIRED = "app_update_required"

/**
 * channelRejoinPresentationStatus shows this in place of "connected" while the selected channel is
 * rejoined. A healthy heartbeat turns it back into "connected", but only once the socket is ready.
 */
private const val WEBSOCKET_STATUS_CHANNEL_REJOINING = "channel_rejoining"

/**
 * websocketStatus while a system phone call interrupts PTT. On recovery it becomes "connecting"
 * when the socket is not ready yet.
 */
private const val WEBSOCKET_STATUS_PHONE_CALL = "phone_call"

internal const val APP_VERSION_UNSUPPORTED_CODE = "app_version_unsupported"

/**
 * Compared after trimming and ignoring case, so " Request Failed " is shown as an empty notice as
 * well.
 */
private const val GENERIC_REQUEST_FAILED_NOTICE = "request failed"

private const val PHONE_CALL_ACTIVE_NOTICE = "System phone call active. PTT audio is paused."

private const val PHONE_CALL_PAUSED_NOTICE = "System phone call active. PTT is paused until the call ends."

private const val STANDALONE_VOICE_CALL_ACTIVE_NOTICE = "Voice call active. PTT is paused until the call ends."

internal const val RUNTIME_NETWORK_PROBE_MAX_PARALLEL_REQUESTS = 8

/**
 * resolveRuntimeNetworkProbe keeps only the first entries of a challenge's candidate list; for
 * example, 11 candidates are cut to 8 before any sample is measured.
 */
private const val RUNTIME_NETWORK_PROBE_MAX_CANDIDATES = 8

/**
 * Upper bound on submissions of the probe observations. The first attempt that returns a body
 * wins; after 8 failed attempts the unprobed assignment is kept.
 */
private const val RUNTIME_NETWORK_PROBE_MAX_COMPLETION_ATTEMPTS = 8

/**
 * isAuthExpiredError matches only an ApiException whose httpCode is in this set. Any other status,
 * or an exception that is not an ApiException, does not count as an expired sign-in.
 */
internal val AUTH_EXPIRED_HTTP_CODES = setOf(401)

/**
 * recordDiagnostic sends these event types to recordOperational and every other type to record.
 */
private val retainedControlDiagnosticEvents = setOf(
    "control.bind_session",
    "control.websocket_connect",
    "control.websocket_opened",
    "control.websocket_ready",
    "control.websocket_closed",
    "control.websocket_failure",
    "control.websocket_ready_timeout",
    "control.heartbeat_not_joined",
    "control.heartbeat_failure",
    "control.auto_rejoin_failed"
)

/**
 * recordDiagnostic also marks each of these as a local anomaly, with the "control." prefix
 * removed; for example, "control.heartbeat_failure" becomes "heartbeat_failure". Every entry here
 * is also in the retained set.
 */
private val autoEscalatingControlDiagnosticEvents = setOf(
    "control.websocket_closed",
    "control.websocket_failure",
    "control.websocket_ready_timeout",
    "control.heartbeat_not_joined",
    "control.heartbeat_failure",
    "control.auto_rejoin_failed"
)

// The generic request-failure notices are blanked; any other notice passes, trimmed.
internal fun String.userFacingRealtimeNoticeOrBlank(): String {
    val normalizedMessage = trim()
    // The comparison ignores case, so "Request failed" and "REQUEST FAILED" are both blanked.
    if (normalizedMessage.equals(GENERIC_REQUEST_FAILED_NOTICE, ignoreCase = true)) {
        return ""
    }
    if (normalizedMessage == "请求失败") {
        return ""
    }
    return normalizedMessage
}

/**
 * Builds the summary from the DTO by position. A null or blank organizationUnitName is replaced by
 * the mode's default scope; for example, an "allcall" channel with no unit gets "global".
 */
fun PttChannelDto.toTalkgroupSummary(): TalkgroupSummary {
    return TalkgroupSummary(
        id,
        name,
        channelMode,
        organizationUnitName?.takeIf { it.isNotBlank() } ?: defaultScopeFor(channelMode),
        memberCount,
        myRole,
        receiveEnabled,
        currentSelected
    )
}

/**
 * Every mode other than "allcall", including "group" and unknown modes, maps to "general".
 */
private fun defaultScopeFor(channelMode: String): String {
    return when (channelMode) {
        "allcall" -> "global"
        "group" -> "general"
        else -> "general"
    }
}

/**
 * Trims the value and lowercases it with the root locale before matching, so "
 * PTT_CHANNEL_NOT_HOME " counts. recoverFromEdgePTTHomeMismatch uses this to decide whether to
 * move a floor request off the edge.
 */
fun isPTTChannelHomeRoutingErrorCode(value: String): Boolean {
    val homeRoutingCodes = setOf("edge_ptt_channel_not_home", "ptt_channel_not_home")
    return value.trim().lowercase(Locale.ROOT) in homeRoutingCodes
}

/**
 * Turns a realtime command result into the HTTP-shaped response. A failed result throws
 * ApiException carrying the server's message (or a default when that message is blank) and its
 * code. A successful result that lacks state or event throws IllegalStateException instead of
 * returning partial data.
 */
internal fun PttRealtimeCommandResultDto.toCommandResponse(): PttCommandResponseDto {
    if (!success) {
        throw ApiException(
            message = message?.takeIf { it.isNotBlank() } ?: "PTT command failed",
            errorCode = code.orEmpty()
        )
    }
    return PttCommandResponseDto(
        state = state ?: throw IllegalStateException("PTT command response did not include state"),
        event = event ?: throw IllegalStateException("PTT command response did not include event")
    )
}

/**
 * Same failure handling as toCommandResponse, but a success that carries only a floor is accepted
 * too. In that case the floor is merged into currentState and a grant event is synthesized, so
 * callers get the same shape either way.
 */
internal fun PttRealtimeCommandResultDto.toFloorCommandResponse(
    channelId: String,
    currentState: PttChannelStateDto?,
    localSessionId: String
): PttCommandResponseDto {
    if (!success) {
        throw ApiException(
            message = message?.takeIf { it.isNotBlank() } ?: "PTT command failed",
            errorCode = code.orEmpty()
        )
    }
    // When the server sent both state and event, they are used as they are, and nothing cached is
    // consulted.
    if (state != null && event != null) {
        return PttCommandResponseDto(state = state, event = event)
    }
    // Floor-only responses are merged into the cached state of the same channel.
    val responseFloor = floor ?: throw IllegalStateException("PTT floor response did not include floor state")
    // A cached state for another channel, or none at all, cannot take the floor-only answer, so
    // the answer is rejected with IllegalStateException.
    val resolvedState = currentState
        ?.takeIf { it.channel.id == channelId }
        ?.let { channelState ->
            withSynthesizedJoinedOwner(
                channelState = channelState.copy(floor = responseFloor),
                floor = responseFloor,
                localSessionId = localSessionId
            )
        }
        ?: throw IllegalStateException("PTT floor response did not include channel state")
    // The synthesized event is typed as a grant. It uses the floor owner as actor and session and
    // grantedAt as its time, and it carries the merged state, so it looks like a realtime grant
    // event.
    return PttCommandResponseDto(
        state = resolvedState,
        event = PttEventDto(
            type = "ptt.floor.granted",
            channelId = channelId,
            actorUserId = responseFloor.ownerUserId,
            sessionId = responseFloor.ownerSessionId,
            createdAt = responseFloor.grantedAt,
            state = resolvedState
        )
    )
}

// When the local session owns the floor, it is listed as a joined session.
private fun withSynthesizedJoinedOwner(
    channelState: PttChannelStateDto,
    floor: PttFloorStateDto,
    localSessionId: String
): PttChannelStateDto {
    // A blank local session id never matches, and a floor owned by another session leaves the
    // sessions list as it was.
    if (localSessionId.isBlank() || floor.ownerSessionId != localSessionId) {
        return channelState
    }
    // Any entry already listed for the local session is dropped first, so the owner appears
    // exactly once, last. Its joinedAt and lastHeartbeatAt are set to the grant time. For example,
    // [A, local(any state)] becomes [A, local(joined)].
    return channelState.copy(
        activeSessions = buildList {
            channelState.activeSessions
                .filterNot { it.sessionId == localSessionId }
                .forEach(::add)
            add(
                PttSessionPresenceDto(
                    sessionId = floor.ownerSessionId,
                    userId = floor.ownerUserId,
                    handle = floor.ownerHandle,
                    loginCode = floor.ownerLoginCode,
                    displayName = floor.ownerDisplayName,
                    state = "joined",
                    joinedAt = floor.grantedAt,
                    lastHeartbeatAt = floor.grantedAt
                )
            )
        }
    )
}

/**
 * False for a blank id or a null state. True only when an active session with this id is in state
 * "joined"; a listed session in any other state does not count.
 */
internal fun PttChannelStateDto?.hasJoinedSession(sessionId: String): Boolean =
    sessionId.isNotBlank() && this?.activeSessions?.any { it.sessionId == sessionId && it.state == "joined" } == true

/** What the local publisher is doing, as the talk transitions see it. */
internal enum class PttState { IDLE, READY, STANDBY, TALKING }

/** What the user asks for: the PTT key held (TALKING) or let go (IDLE). */
internal enum class TalkingState { IDLE, TALKING }

/** A publisher kept warm for a channel after a release, until its standby expires. */
internal data class PreparedPttStandby(val standbyChannelId: String)

/**
 * publisherStandbySnapshot computes canExtend: true only while the channel is still selected and
 * either the key is held or a talk attempt exists.
 */
internal data class PublisherStandbySnapshot(val canExtend: Boolean)

/**
 * Refusal notice for a press made without an authenticated session, a cached channel state or a
 * joined membership.
 */
private const val PTT_NOT_READY_NOTICE = "PTT is not ready."
/**
 * connectRealtime arms a job with this delay. If the socket of that generation has not become
 * ready by then, it is cancelled and a reconnect is scheduled.
 */
private const val REALTIME_READY_TIMEOUT_MS = 10_000L
/**
 * Upper bound on waiting for a command result. For a floor request it covers the command result
 * and the grant event together. On expiry, sendPTTCommand returns null, while the floor request
 * throws IOException.
 */
private const val REALTIME_COMMAND_TIMEOUT_MS = 5_000L
/**
 * Gap between heartbeats. The first beat of a loop goes out at once, and any failure in the
 * current generation shortens the wait to HEARTBEAT_RETRY_MS; for example, the waits are 0, 10
 * 000, 10 000, then 3 000 after a failed beat.
 */
private const val HEARTBEAT_INTERVAL_MS = 10_000L
private const val HEARTBEAT_RETRY_MS = 3_000L
/**
 * Passed to HeartbeatWatchdogTimer, which armHeartbeatWatchdog starts again before each heartbeat
 * request.
 */
private const val HEARTBEAT_WATCHDOG_MS = 30_000L
/**
 * waitForMinimumLocalTalkBurst waits at most this long for the pending floor request job before
 * timing the minimum burst.
 */
private const val LOCAL_TALK_REQUEST_SETTLE_MS = 6_000L
/**
 * A release waits until this long after the attempt started, as long as the release is still
 * current. A press released 120 ms after it started waits about 180 ms more.
 */
private const val MINIMUM_LOCAL_TALK_BURST_MS = 300L
/**
 * If the first local audio frame went out less than this long before the release was requested,
 * the release waits until this long after that frame. For example, a frame at t=1000 and a release
 * at t=1200 wait until t=1500.
 */
private const val SHORT_BURST_RELEASE_HANG_MS = 500L
/**
 * waitForPublisherReleaseGrace polls for up to this long: 1 500 / 25 gives 60 rounds.
 */
private const val PUBLISHER_RELEASE_GRACE_MS = 1_500L
/**
 * Pause between rounds of the release grace poll.
 */
private const val RELEASE_GRACE_POLL_MS = 25L
/**
 * How long an edge assignment is skipped after a realtime failure or a home mismatch.
 * handleEdgeRealtimeFailure also schedules reacquisition after this delay.
 */
private const val EDGE_SUPPRESSION_MS = 60_000L
/**
 * Default delay for scheduleRuntimeAssignmentReacquisition.
 */
private const val RUNTIME_ASSIGNMENT_REACQUIRE_DELAY_MS = 15_000L
/**
 * After this long with no newer audio level sequence, the remote level and the source type are
 * reset.
 */
private const val REMOTE_PLAYOUT_ACTIVITY_CLEAR_MS = 1_500L

/**
 * The PTT control runtime: the realtime socket, channel membership and heartbeats, the floor and
 * the local talk, incoming talk and the media runtime. It holds the state; the extension pieces in
 * the files beside it hold most of the logic. Control state is touched on one thread ([scope],
 * [onControl]); media work runs on [workerScope].
 */
class PTTControlRuntime(
    context: Context,
    internal val api: RealtimeApiService,
    internal val pttControlApi: RealtimeApiService,
    internal val runtimeAssignmentExchangeApi: RealtimeApiService,
    internal val sessionStore: SessionStore,
    internal val json: Json,
    private val environment: AndroidRuntimeEnvironment,
    private val deviceCapabilityProfile: DeviceCapabilityProfile = DeviceCapabilityProfileResolver.resolve(),
    internal val deviceDiagnostics: DeviceDiagnosticsRecorder? = null,
    private val clientHeaders: Map<String, String> = emptyMap(),
) {
    /**
     * The application context outlives any Activity. The network monitor, the media runtime and
     * string lookups all use it.
     */
    internal val appContext: Context = context.applicationContext
    /**
     * One daemon thread named PTTControlRuntime. Coroutines on scope never run in parallel with
     * each other, and the thread does not keep the process alive on its own.
     */
    internal val controlDispatcher: ExecutorCoroutineDispatcher = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "PTTControlRuntime").apply { isDaemon = true }
    }.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failing control coroutine from cancelling its siblings.
     */
    internal val scope = CoroutineScope(SupervisorJob() + controlDispatcher)
    /**
     * Media work, publisher preparation and grace waits run here, in parallel with the control
     * thread. In the shown code they reach control fields through onControl.
     */
    internal val workerScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A read timeout of 0 disables OkHttp's read timeout, because the socket may be quiet for long
     * stretches. The ping interval is what detects a dead connection.
     */
    private val webSocketClient = applyAnetcallLegacyTlsTrustIfNeeded(OkHttpClient.Builder())
        .pingInterval(REALTIME_WEBSOCKET_PING_INTERVAL_SECONDS, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Everything the UI sees. It is written through updateTerminalState, except in bindSession,
     * which resets it directly.
     */
    internal val mutableTerminalState = MutableStateFlow(PTTTerminalState())
    val terminalState: StateFlow<PTTTerminalState> = mutableTerminalState.asStateFlow()
    /**
     * With 64 slots of extra buffer, tryEmit succeeds while collectors lag by fewer than 64
     * events. Beyond that it returns false and the event is lost.
     */
    internal val mutableAppRealtimeEvents = MutableSharedFlow<AppRealtimeEvent>(extraBufferCapacity = 64)
    internal val appRealtimeEvents: SharedFlow<AppRealtimeEvent> = mutableAppRealtimeEvents.asSharedFlow()

    /**
     * Volatile so that threads other than the control thread see the latest session.
     */
    @Volatile internal var authSession: AuthSessionState? = null
    /**
     * Last full state of the selected channel. applyChannelState sets it only for the selected
     * channel's id, and a channel switch sets it to null until the join answers.
     */
    @Volatile internal var selectedChannelState: PttChannelStateDto? = null
    /**
     * State of a second group channel, joined so that its talk can be received. Heartbeats include
     * its id, and its audio is accepted while the key is not held.
     */
    @Volatile internal var standbyGroupChannelState: PttChannelStateDto? = null
    /**
     * Group to return to from a direct channel. Every selectChannelInternal call sets it to
     * initialDirectReturnGroupChannelId, so a plain selection clears it.
     */
    private var directReturnGroupChannelId = ""
    /**
     * Channel whose HTTP join is in flight, blank otherwise. While it is set, applyPTTEvent queues
     * events for this channel instead of applying them.
     */
    private var joiningChannelId = ""
    /**
     * Events that arrived while a join was running. ensureJoined replays the ones for its channel
     * after the join answer, so they override that older snapshot.
     */
    private val replayPttEvents = mutableListOf<PttEventDto>()

    // Realtime socket. The socket and its generation change together under socketLock, so OkHttp
    // callbacks never see a socket without its generation.
    private val socketLock = Any()
    @Volatile internal var webSocket: WebSocket? = null
    /**
     * Goes up by one for each socket opened. isCurrentRealtimeSocket uses it to reject callbacks
     * that carry an older generation.
     */
    @Volatile private var socketGeneration = 0L
    /**
     * Generation of the socket that last reported ready, or -1 before any. isRealtimeReady
     * compares it with socketGeneration, so a new socket is not ready until its own ready arrives.
     */
    @Volatile private var realtimeReadyGeneration = -1L
    /**
     * Core or edge target of the current socket. Edge failure handling and the home-mismatch
     * reroute read its assignment id and generation from here.
     */
    internal var activeRealtimeTarget: RealtimeConnectTarget? = null
    internal var websocketReadyTimeoutJob: Job? = null
    /**
     * scheduleReconnect cancels the previous job before starting a new one, so at most one
     * reconnect is pending.
     */
    private var reconnectJob: Job? = null
    /**
     * Only one suppression is remembered, so suppressing a second assignment forgets the first.
     */
    private var edgeRealtimeSuppression: EdgeRealtimeSuppression? = null
    /**
     * Result waiters keyed by requestId. handlePTTCommandResult completes and removes the matching
     * waiter, and failPendingRealtimeCommands fails all of them with IOException.
     */
    private val pendingRealtimeCommands = ConcurrentHashMap<String, CompletableDeferred<PttRealtimeCommandResultDto>>()
    /**
     * Floor requests waiting for their grant event, keyed by requestId. applyPTTEvent looks one up
     * by channel and attemptId.
     */
    private val pendingOwnedFloorEvents = ConcurrentHashMap<String, PendingOwnedFloorEvent>()
    /**
     * Reconnect delay after a ready timeout or a normal failure.
     */
    internal val reconnectDelayMs = 2_000L
    /**
     * Reconnect delay after a network path change, a healthy heartbeat with no socket, or an edge
     * failure.
     */
    internal val fastReconnectDelayMs = 250L
    internal val floorRequestHttpRaceDelayMs = 800L
    internal val floorReleaseHttpRaceDelayMs = 800L

    /**
     * Backoff state for reacquiring an edge assignment. resolveRealtimeConnectTarget reacquires
     * only while retryable is set and elapsedRealtime has reached the NotBefore value; otherwise
     * it connects to the core.
     */
    internal var runtimeAssignmentReacquireFailureCount = 0
    internal var runtimeAssignmentReacquireNotBeforeElapsedMs = 0L
    internal var runtimeAssignmentReacquireRetryable = true
    internal var runtimeAssignmentRecoveryJob: Job? = null

    /**
     * Each network event goes to onNetworkGenerationChanged, which moves it onto the control
     * thread. The monitor is started only from an authenticated bindSession.
     */
    private val networkMonitor = AndroidNetworkMonitor(appContext, deviceDiagnostics) { event ->
        onNetworkGenerationChanged(event)
    }
    /**
     * Starts as true, so the first classification does not see a loss that never happened.
     */
    @Volatile internal var networkAvailable = true
    /**
     * Zero means no network event has been seen yet. It is passed to
     * classifyRealtimeNetworkTransition as firstEvent.
     */
    private var lastNetworkGeneration = 0L
    private var lastNetworkKey = ""
    /**
     * While set, presses are refused, incoming frames are dropped, no idle listener is started and
     * external recovery does nothing. handlePhoneCallEnded clears it.
     */
    @Volatile internal var phoneCallInterrupted = false
    /**
     * Non-blank while a standalone voice call pauses PTT. It has the same effect on presses,
     * frames, listeners and recovery as phoneCallInterrupted.
     */
    @Volatile internal var standaloneVoiceCallPausedId = ""

    /**
     * Goes up on each heartbeat start, channel switch and disconnect. The loop passes its own
     * generation to shouldContinueHeartbeat before and after every wait.
     */
    internal var heartbeatGeneration = 0L
    internal var heartbeatJob: Job? = null
    internal var heartbeatWatchdogJob: Job? = null
    internal var heartbeatChannelId = ""
    internal var heartbeatSessionId = ""
    /**
     * elapsedRealtime at the start of the last heartbeat request.
     */
    internal var heartbeatLastStartElapsedMs = 0L
    /**
     * elapsedRealtime of the last successful beat. 0 means none yet, which
     * heartbeatLastSuccessAgeMs reports as -1.
     */
    internal var heartbeatLastSuccessElapsedMs = 0L
    /**
     * Failures within the current generation. startHeartbeat resets it, and any value above zero
     * makes the next wait HEARTBEAT_RETRY_MS.
     */
    internal var heartbeatFailureCountForGeneration = 0
    internal var heartbeatFirstSuccessReportedGeneration = 0L
    private var autoRejoinJob: Job? = null

    /**
     * What the local publisher is doing. It is set through setPttState, so it can still be TALKING
     * while desiredTalkingState is already IDLE during a release.
     */
    internal val pttState = MutableStateFlow(PttState.IDLE)
    /**
     * What the user last asked for. Release checks, activation checks and late floor answers
     * compare against it.
     */
    internal var desiredTalkingState = TalkingState.IDLE
    /**
     * Key position as last reported. startLocalTalk sets it even for a press that is then refused.
     */
    internal var pressButtonDown = false
    /**
     * Channel of the current talk, written by setPttState. stopLocalTalk falls back to the
     * attempt's channel when this is null.
     */
    internal var activeChannelId: String? = null
    // The Job of the latest talk transition (press or release); a newer one supersedes the older.
    internal var activePressId: Job? = null
    internal var activeDockingPressId: Job? = null
    /**
     * The release job now running. shouldContinueLocalTalkRelease lets a release wait go on only
     * while this still refers to that release's job.
     */
    internal var talkingTransitionJob: Job? = null
    /**
     * The press being handled. matchesLocalTalkAttempt compares channel and attemptId with it, so
     * answers meant for older presses are ignored.
     */
    private var localTalkAttempt: PttAttemptTrace? = null
    internal var localTalkPhase: LocalTalkPhase? = null
    /**
     * Attempt that setPttState's publisher state telemetry is reported under.
     */
    internal var activePublisherAttempt: PttAttemptTrace? = null
    internal var localTalkRequestJob: Job? = null
    internal var localTalkReleaseJob: Job? = null
    /**
     * Prearm launched by startLocalTalk on the worker scope. A newer press cancels it.
     */
    private var localTalkPrearmJob: Deferred<Unit>? = null
    /**
     * Channel and attempt of the last release. shouldContinueReleasedAttempt lets that attempt's
     * late floor answer go on after the key is up.
     */
    internal var pendingReleaseGraceChannelId = ""
    internal var pendingReleaseGraceAttemptId = ""

    /**
     * Worker job that activates the publisher. requestPublisherActivation cancels the earlier one
     * before launching a new one.
     */
    internal var publisherActivationJob: Job? = null
    internal var publisherActivationAttemptId = ""
    internal var publisherPrepareJob: Job? = null
    /**
     * maybePreparePublisher raises it on each call. A prepare job whose generation has since been
     * passed does nothing when it runs.
     */
    private var publisherPrepareGeneration = 0L
    internal var publisherStandbyExpiryJob: Job? = null
    /**
     * Channel with a warm publisher standby. clearWarmPublisherPath drops it only for the same
     * channel.
     */
    internal var preparedPtt: PreparedPttStandby? = null
    /**
     * Channel whose remote standby a fresh press may rely on.
     * shouldTrustRemoteStandbyForFreshPress also requires preparedPtt to name the same channel.
     */
    private var trustedRemoteStandbyChannelId = ""
    /**
     * Maps a channel to the attempt whose recorder is running. The entry is added on recorder
     * start and removed on stop or close; an idle reset empties the map.
     */
    internal val publisherCaptureHolds = mutableMapOf<String, PttAttemptTrace?>()
    /**
     * Keyed by publisherKey. A missing key reads as 0, which the grace checks treat as not
     * started.
     */
    private val publisherRecorderStartedAtMs = mutableMapOf<String, Long>()
    private val publisherFirstLocalAudioFrameAtMs = mutableMapOf<String, Long>()

    /**
     * Channel whose inbound talk is being handled, blank when none. enterInboundPTT handles each
     * channel only once until restoreAfterInboundOrDirectPTT clears it.
     */
    internal var activeInboundPttChannelId = ""
    internal var activeInboundPttChannelMode = ""
    /**
     * Group that was selected when a direct talk came in on another channel. It is sent along with
     * DirectPttIncoming.
     */
    internal var incomingDirectPttReturnChannelId = ""
    /**
     * Outbound direct selection held back during an inbound talk. restoreOutboundDirectPttIfNeeded
     * carries it out, and a plain channel selection clears it.
     */
    internal var pendingOutboundDirectAfterInboundChannelId = ""
    internal var pendingOutboundDirectAfterInboundReturnChannelId = ""
    /**
     * Attempt whose listener recovery is finished. A repeated watch for the same attempt is
     * skipped.
     */
    internal var listenerRecoveryCompletedAttemptId = ""
    private var remotePlayoutClearJob: Job? = null

    /**
     * The lambda gives session info only while the session is authenticated, and null otherwise.
     */
    internal val telemetryReporter = PTTTelemetryReporter(pttControlApi, json) {
        authSession?.takeIf { it.authenticated }?.let { TelemetrySessionInfo(it.sessionId, it.deviceName) }
    }
    // Built last: its worker may report events as soon as it exists.
    internal val mediaRuntime: ExplicitNativePTTMediaRuntime? = ExplicitNativePTTMediaRuntime(
        context = appContext,
        audioFrameSender = { frame -> sendPTTAudioFrame(frame) },
        telemetryReporter = telemetryReporter,
        deviceCapabilityProfile = deviceCapabilityProfile,
        audioCalibrationSettingsProvider = { sessionStore.mediaRuntimeCalibrationSettings() },
        workerEventSink = { event -> onNativeMediaWorkerEvent(event) },
    )
    internal val nativeMediaEnabled: Boolean get() = mediaRuntime != null
    // Audio goes out as frames over the realtime socket while the key is held.
    internal val streamingTransport: Boolean get() = nativeMediaEnabled

    // ---- Public calls of the graph, the service and the view model

    fun bindSession(session: AuthSessionState) {
        // Runs on the control thread, so binds are applied in the order they were called.
        scope.launch {
            val previous = authSession
            // The identity counts as the same only if the previous binding was authenticated with
            // the same session id. Only then may an open socket be kept.
            val sameIdentity = previous?.authenticated == true && previous.sessionId == session.sessionId
            authSession = session
            recordDiagnostic("control.bind_session", payload = buildJsonObject {
                put("session_id", session.sessionId)
                put("authenticated", session.authenticated)
                put("same_identity", sameIdentity)
            })
            // An unauthenticated session tears down the socket and media and resets the UI state
            // to its defaults, without starting the network monitor.
            if (!session.authenticated) {
                disconnectRealtime("session_unbound")
                mutableTerminalState.value = PTTTerminalState()
                return@launch
            }
            networkMonitor.start()
            // A different identity closes the old socket first, because connectRealtime returns at
            // once while any socket exists.
            if (!sameIdentity) disconnectRealtime("session_changed")
            connectRealtime("bind_session")
        }
    }

    suspend fun selectChannel(channelId: String) {
        // Clears any deferred outbound direct selection and the direct return group before
        // joining.
        onControl { selectChannelInternal(channelId, preservePendingIncomingDirect = false, initialDirectReturnGroupChannelId = "") }
    }

    /** Selects a direct channel to talk to a contact; [returnChannelId] is the group to go back to. */
    suspend fun selectOutboundDirectChannel(channelId: String, returnChannelId: String) {
        onControl { selectOutboundDirectChannelInternal(channelId, returnChannelId) }
    }

    suspend fun setStandbyReceiveChannel(channelId: String) {
        // The choice is saved before anything else. A blank id, or the channel already selected,
        // needs no second membership, so the standby state is dropped. Any other channel is
        // joined, and a failed join propagates after the id is saved.
        onControl {
            sessionStore.saveStandbyReceiveChannelId(channelId)
            if (channelId.isBlank() || channelId == mutableTerminalState.value.selectedChannelId) {
                standbyGroupChannelState = null
            } else {
                joinStandbyChannel(channelId)
            }
        }
    }

    /** Goes back to the group a direct channel was opened from; false when there is none. */
    suspend fun restoreCurrentGroupAfterDirectPtt(directChannelId: String): Boolean = onControl {
        // Acts only while the direct channel is still selected and a distinct return group is
        // known. For example, with direct D selected and group G remembered, it selects G and
        // reports whether G is now joined.
        val returnChannelId = directReturnGroupChannelId
        if (mutableTerminalState.value.selectedChannelId != directChannelId ||
            returnChannelId.isBlank() || returnChannelId == directChannelId
        ) {
            return@onControl false
        }
        selectChannelInternal(returnChannelId, preservePendingIncomingDirect = false, initialDirectReturnGroupChannelId = "")
        // selectChannelInternal resets the return group to blank, so a second call returns false.
        mutableTerminalState.value.let { it.selectedChannelId == returnChannelId && it.joined }
    }

    fun setTalking(active: Boolean) {
        // Press and release are queued on the control thread in call order, so a quick
        // press-then-release runs start and then stop.
        scope.launch {
            if (active) startLocalTalk() else stopLocalTalk()
        }
    }

    fun recoverAfterExternalInterruption(reason: String) {
        recoverAfterExternalInterruptionInternal(reason, silent = false)
    }

    suspend fun pauseForStandaloneVoiceCall(callId: String) {
        onControl {
            val normalizedCallId = callId.trim()
            // A blank id is ignored, because a blank standaloneVoiceCallPausedId means PTT is not
            // paused.
            if (normalizedCallId.isBlank()) return@onControl
            Log.i("PTTControlRuntime", "pausing PTT media for standalone voice call callId=$normalizedCallId")
            standaloneVoiceCallPausedId = normalizedCallId
            // The wish to talk is dropped before the request is cancelled, so answers for that
            // request see no press to continue.
            desiredTalkingState = TalkingState.IDLE
            pressButtonDown = false
            cancelLocalTalkRequest()
            val sessionId = authSession?.sessionId.orEmpty()
            // The floor is given back only if this session holds it; a blank session id never
            // matches.
            selectedChannelState?.takeIf { it.floor?.ownerSessionId == sessionId && sessionId.isNotBlank() }
                ?.let { releaseFloorForStandaloneVoiceCall(it.channel.id) }
            clearLocalTalkAttempt()
            // resetOnIdle clears the press job and the capture holds and closes the publisher.
            setPttState(PttState.READY, activeChannelId = null, talkHint = "", resetOnIdle = true)
            mediaRuntime?.closeListener("", updateNotice = false)
            updateTerminalState { it.copy(holdActive = false, mediaNotice = STANDALONE_VOICE_CALL_ACTIVE_NOTICE) }
        }
    }

    // ---- State and diagnostics

    internal fun updateTerminalState(transform: (PTTTerminalState) -> PTTTerminalState) {
        // MutableStateFlow.update runs the transform again if another writer changed the value in
        // between, so transforms must have no side effects.
        mutableTerminalState.update(transform)
    }

    internal fun recordDiagnostic(
        eventType: String,
        severity: String = "info",
        payload: JsonObject = buildJsonObject {},
    ) {
        // Without a recorder nothing is recorded, and no anomaly is marked either.
        val recorder = deviceDiagnostics ?: return
        if (eventType in retainedControlDiagnosticEvents) {
            recorder.recordOperational(eventType, severity, payload)
        } else {
            recorder.record(eventType, severity, payload)
        }
        if (eventType in autoEscalatingControlDiagnosticEvents) {
            recorder.markLocalAnomaly(eventType.removePrefix("control."), severity, payload)
        }
    }

    /**
     * Passes a blank userId, so the label comes only from display name, login code and handle.
     */
    internal fun pttPersonLabel(displayName: String, loginCode: String, handle: String): String =
        contactIdentityLabel(displayName, loginCode, handle, userId = "")

    internal fun isAuthExpiredError(error: Throwable): Boolean =
        (error as? ApiException)?.httpCode in AUTH_EXPIRED_HTTP_CODES

    /**
     * Matches any ApiException whose errorCode contains "not_joined", in any case. Other
     * exceptions do not match.
     */
    internal fun isSessionNotJoinedError(error: Throwable): Boolean =
        (error as? ApiException)?.errorCode?.contains("not_joined", ignoreCase = true) == true

    /**
     * Two error-code fragments, plus one exact server message compared while ignoring case, mean
     * the floor is already free. Any other error, or an exception that is not an ApiException,
     * returns false.
     */
    internal fun isFloorReleaseAlreadyHandled(error: Throwable): Boolean {
        val apiError = error as? ApiException ?: return false
        return apiError.errorCode.contains("floor_not", ignoreCase = true) ||
            apiError.errorCode.contains("no_active_floor", ignoreCase = true) ||
            apiError.message.trim().equals("there is no active floor for the current session to release", ignoreCase = true)
    }

    internal suspend fun expireAuthSession(reason: String, error: Throwable? = null) {
        // Acts at most once per binding: the first call sets authenticated to false, and later
        // calls stop here.
        if (authSession?.authenticated != true) return
        Log.w("PTTControlRuntime", "PTT auth expired reason=$reason message=${error?.message.orEmpty()}")
        recordDiagnostic("control.auth_expired", "warn", buildJsonObject {
            put("reason", reason)
            put("message", error?.message.orEmpty())
        })
        authSession = authSession?.copy(authenticated = false)
        // The socket and media go down before the stored session is cleared. A failed clear is
        // only logged, and the UI still shows the sign-in notice.
        disconnectRealtime(reason)
        runCatching { sessionStore.clear() }
            .onFailure { Log.w("PTTControlRuntime", "Failed to clear expired session: ${it.message}") }
        updateTerminalState {
            it.copy(
                websocketStatus = "disconnected",
                joined = false,
                mediaNotice = appContext.getString(R.string.error_sign_in_required),
            )
        }
    }

    /**
     * Cancels every timer that could reopen the socket or rejoin, then tears down the socket,
     * pending commands and media, leaving the listener state idle.
     */
    private fun disconnectRealtime(reason: String) {
        reconnectJob?.cancel()
        autoRejoinJob?.cancel()
        websocketReadyTimeoutJob?.cancel()
        websocketReadyTimeoutJob = null
        // Raising the generation makes a running heartbeat loop stale even if its cancellation
        // takes effect late.
        heartbeatGeneration += 1
        heartbeatJob?.cancel()
        heartbeatWatchdogJob?.cancel()
        // The socket is taken out under socketLock before it is closed with code 1000, so
        // isCurrentRealtimeSocket no longer accepts it.
        val socket = synchronized(socketLock) { webSocket.also { webSocket = null } }
        socket?.close(1000, reason)
        activeRealtimeTarget = null
        failPendingRealtimeCommands(reason)
        mediaRuntime?.closePublisher("", updateNotice = false)
        mediaRuntime?.closeListener("", updateNotice = false)
        setIdleListenerState()
    }

    // ---- Realtime socket

    internal fun isCurrentRealtimeSocket(socket: WebSocket, generation: Long): Boolean =
        synchronized(socketLock) { webSocket === socket && socketGeneration == generation }

    /**
     * Needs a socket and a ready signal for the current generation; a socket still opening does
     * not count.
     */
    private fun isRealtimeReady(): Boolean = webSocket != null && realtimeReadyGeneration == socketGeneration

    /**
     * Returns at once when the session is not authenticated or a socket already exists. A missing
     * token expires the session instead of connecting.
     */
    internal suspend fun connectRealtime(reason: String) {
        if (authSession?.authenticated != true || webSocket != null) return
        val token = sessionStore.currentToken()
        if (token.isNullOrBlank()) {
            expireAuthSession("connect_missing_token")
            return
        }
        // Target resolution can suspend on network calls. The guards are checked again afterwards,
        // because a sign-out or another connect may have happened meanwhile.
        val target = resolveRealtimeConnectTarget(reason)
        if (authSession?.authenticated != true || webSocket != null) return
        // An edge target uses the cached edge session token if there is one, and the regular token
        // otherwise.
        val accessToken = if (target.kind == RealtimeConnectKind.EDGE) {
            readCachedEdgeSession()?.edgeSessionToken ?: token
        } else {
            token
        }
        // An unparseable URL is logged and connecting stops here. No reconnect is scheduled from
        // this path.
        val url = realtimeSocketUrl(target.url, accessToken) ?: run {
            Log.e("PTTControlRuntime", "Realtime websocket URL is invalid: ${target.url}")
            return
        }
        val request = Request.Builder().url(url).addAnetcallHeaders(clientHeaders).build()
        // Generation, target and socket are set together under socketLock, so the listener created
        // with generation next is current from its first callback.
        val generation = synchronized(socketLock) {
            val next = ++socketGeneration
            activeRealtimeTarget = target
            webSocket = webSocketClient.newWebSocket(request, RealtimeSocketListener(this, next, target))
            next
        }
        // A connectionGeneration above 0 means some socket was ready before, so the UI shows
        // reconnecting instead of connecting.
        updateTerminalState {
            it.copy(websocketStatus = if (it.connectionGeneration > 0L) "reconnecting" else "connecting")
        }
        recordDiagnostic("control.websocket_connect", payload = buildJsonObject {
            put("reason", reason)
            put("websocket_generation", generation)
            put("transport", target.kind.name.lowercase())
            put("node_id", target.nodeId)
        })
        // Each connect replaces the ready timeout with one bound to this socket's generation.
        websocketReadyTimeoutJob?.cancel()
        websocketReadyTimeoutJob = scope.launch {
            delay(REALTIME_READY_TIMEOUT_MS)
            handleRealtimeReadyTimeout(generation)
        }
    }

    // The token goes in the access_token query, as on the emergency socket.
    private fun realtimeSocketUrl(baseUrl: String, accessToken: String): String? {
        val httpUrl = baseUrl.replaceFirst("wss://", "https://").replaceFirst("ws://", "http://").toHttpUrlOrNull()
            ?: return null
        return httpUrl.newBuilder()
            .addQueryParameter("access_token", accessToken)
            .build()
            .toString()
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://")
    }

    private fun handleRealtimeReadyTimeout(generation: Long) {
        val socket = webSocket ?: return
        // Nothing happens if the socket was replaced, or if this generation already became ready.
        if (!isCurrentRealtimeSocket(socket, generation) || realtimeReadyGeneration == generation) return
        recordDiagnostic("control.websocket_ready_timeout", "warn", buildJsonObject {
            put("websocket_generation", generation)
        })
        // webSocket is cleared before the socket is cancelled, so later callbacks for it fail
        // isCurrentRealtimeSocket.
        websocketReadyTimeoutJob = null
        webSocket = null
        activeRealtimeTarget = null
        socket.cancel()
        failPendingRealtimeCommands("websocket_ready_timeout")
        updateTerminalState { it.copy(websocketStatus = "disconnected") }
        scheduleReconnect()
    }

    /**
     * Marks generation as ready, which isRealtimeReady requires before any command is sent. The
     * revision bump lets observers see each ready, even when the other fields repeat.
     */
    internal fun handleRealtimeReady(generation: Long) {
        websocketReadyTimeoutJob?.cancel()
        websocketReadyTimeoutJob = null
        realtimeReadyGeneration = generation
        recordDiagnostic("control.websocket_ready", payload = buildJsonObject {
            put("websocket_generation", generation)
        })
        updateTerminalState {
            it.copy(
                websocketStatus = if (phoneCallInterrupted) WEBSOCKET_STATUS_PHONE_CALL else "connected",
                connectionRevision = it.connectionRevision + 1,
                connectionEvent = "ready",
                connectionGeneration = generation,
            )
        }
        // The server may have dropped this session's membership with the old socket: rejoin.
        val channelId = mutableTerminalState.value.selectedChannelId
        // No rejoin is scheduled while an HTTP join for this channel is in flight. ensureJoined
        // checks afterwards for a ready that arrived during it.
        if (channelId.isNotBlank() && authSession?.authenticated == true && joiningChannelId != channelId) {
            scheduleAutoRejoinSelectedChannel(channelId, "websocket_ready", forceProbeJoin = true)
        }
    }

    /**
     * Replaces any pending reconnect, so repeated failures schedule a single attempt.
     */
    internal fun scheduleReconnect(delayMs: Long = reconnectDelayMs) {
        reconnectJob?.cancel()
        reconnectJob = scope.launch { reconnectTask(delayMs) }
    }

    /**
     * Keeps only the event's type and a counter. The revision changes even for two events of the
     * same type in a row.
     */
    internal suspend fun handleManagementEvent(event: ManagementEventDto) {
        updateTerminalState {
            it.copy(managementRevision = it.managementRevision + 1, managementEvent = event.type)
        }
    }

    /**
     * A result whose waiter is gone, because it timed out or the id is unknown, is dropped.
     */
    internal fun handlePTTCommandResult(result: PttRealtimeCommandResultDto) {
        pendingRealtimeCommands.remove(result.requestId)?.complete(result)
    }

    /**
     * The waiters are copied before the map is cleared, so each one fails exactly once. Grant
     * waiters are dropped without being completed; their floor requests see the failure through
     * their command waiter.
     */
    internal fun failPendingRealtimeCommands(reason: String) {
        val pending = pendingRealtimeCommands.values.toList()
        pendingRealtimeCommands.clear()
        pendingOwnedFloorEvents.clear()
        pending.forEach { it.completeExceptionally(IOException("realtime socket closed: $reason")) }
    }

    /**
     * Stops reconnecting: the socket is cancelled, the pending reconnect is cancelled and none is
     * scheduled. The status stays app_update_required, which keeps
     * repairRealtimeControlAfterHealthyHeartbeat from reconnecting.
     */
    internal fun markAppVersionUnsupported(source: String, notice: String) {
        recordDiagnostic("control.app_version_unsupported", "warn", buildJsonObject {
            put("source", source)
            put("notice", notice)
        })
        websocketReadyTimeoutJob?.cancel()
        websocketReadyTimeoutJob = null
        reconnectJob?.cancel()
        // Taken out under socketLock, as in disconnectRealtime, but cancelled instead of closed.
        val socket = synchronized(socketLock) { webSocket.also { webSocket = null } }
        socket?.cancel()
        activeRealtimeTarget = null
        failPendingRealtimeCommands(source)
        updateTerminalState {
            it.copy(
                websocketStatus = WEBSOCKET_STATUS_APP_UPDATE_REQUIRED,
                mediaNotice = appContext.getString(R.string.ptt_notice_update_required),
            )
        }
    }

    /**
     * False when there is no socket or OkHttp refuses the message, for example while the socket is
     * closing or its outgoing queue is full.
     */
    private fun sendRealtimeMessage(message: WsClientMessageDto): Boolean =
        webSocket?.send(json.encodeToString(WsClientMessageDto.serializer(), message)) == true

    /**
     * Audio frames share the control socket, so they are only sent while a socket exists.
     */
    internal fun sendPTTAudioFrame(frame: PttAudioFrameDto): Boolean =
        sendRealtimeMessage(WsClientMessageDto(kind = "ptt_audio_frame", pttAudioFrame = frame))

    /** Null when the socket isn't ready, the command can't be sent or no result comes in time. */
    internal suspend fun sendPTTCommand(command: PttRealtimeCommandDto): PttRealtimeCommandResultDto? {
        // The waiter is registered before the command is sent, so a fast result cannot be missed.
        // The finally removes it on every path, including timeout and cancellation.
        if (!isRealtimeReady()) return null
        val deferred = CompletableDeferred<PttRealtimeCommandResultDto>()
        pendingRealtimeCommands[command.requestId] = deferred
        return try {
            if (!sendRealtimeMessage(WsClientMessageDto(kind = "ptt_command", pttCommand = command))) {
                null
            } else {
                withTimeoutOrNull(REALTIME_COMMAND_TIMEOUT_MS) { awaitCommandResult(deferred) }
            }
        } finally {
            pendingRealtimeCommands.remove(command.requestId)
        }
    }

    /**
     * Registers a result waiter and a grant waiter under the same requestId before sending. Unlike
     * sendPTTCommand, a failed send or a timeout throws IOException instead of returning null.
     */
    internal suspend fun sendPTTFloorRequestCommand(
        command: PttRealtimeCommandDto,
        attempt: PttAttemptTrace,
    ): PttCommandTransportResponse {
        val commandDeferred = CompletableDeferred<PttRealtimeCommandResultDto>()
        val grantDeferred = CompletableDeferred<PttCommandResponseDto>()
        pendingRealtimeCommands[command.requestId] = commandDeferred
        pendingOwnedFloorEvents[command.requestId] = PendingOwnedFloorEvent(
            requestId = command.requestId,
            channelId = command.channelId,
            attemptId = command.attemptId.orEmpty(),
            attempt = attempt,
            deferred = grantDeferred,
        )
        try {
            if (!sendRealtimeMessage(WsClientMessageDto(kind = "ptt_command", pttCommand = command))) {
                throw IOException("realtime socket is not ready")
            }
            return withTimeoutOrNull(REALTIME_COMMAND_TIMEOUT_MS) {
                awaitFloorRequestResponse(commandDeferred, grantDeferred, command)
            } ?: throw IOException("realtime floor request timed out")
        } finally {
            pendingRealtimeCommands.remove(command.requestId)
            pendingOwnedFloorEvents.remove(command.requestId)
        }
    }

    // ---- Runtime assignment (edge) or the core socket

    private suspend fun resolveRealtimeConnectTarget(reason: String): RealtimeConnectTarget {
        // The core URL is the fallback at every step. A missing, unusable or unreachable
        // assignment, or an edge that is suppressed or cannot be prepared, ends with coreTarget.
        val coreTarget = RealtimeConnectTarget(kind = RealtimeConnectKind.CORE, url = environment.websocketUrl)
        val stored = sessionStore.readRuntimeAssignment()
            ?.takeIf { it.schemaVersion <= RUNTIME_ASSIGNMENT_SCHEMA_VERSION }
        // runtimeAssignmentConnectAction decides from the stored assignment and the current time
        // whether to use it, refresh it or reacquire one.
        val assignment = when (runtimeAssignmentConnectAction(stored, Instant.now())) {
            RuntimeAssignmentConnectAction.USE_CURRENT -> stored
            RuntimeAssignmentConnectAction.REFRESH -> stored?.let { refreshRuntimeAssignmentForConnect(it, reason) }
            RuntimeAssignmentConnectAction.REACQUIRE -> {
                // A stored assignment that can't be used is dropped before a new one is sought.
                if (stored != null) clearStoredRuntimeAssignment()
                // Reacquiring waits for the backoff: with NotBefore at 50 000 and elapsedRealtime
                // at 40 000, the connect goes straight to the core.
                if (runtimeAssignmentReacquireRetryable &&
                    SystemClock.elapsedRealtime() >= runtimeAssignmentReacquireNotBeforeElapsedMs
                ) {
                    reacquireRuntimeAssignmentForConnect(reason)
                } else {
                    null
                }
            }
        } ?: return coreTarget
        // The probe may replace the assignment before an edge endpoint is chosen from it.
        return prepareEdgeRealtimeConnectTarget(resolveRuntimeNetworkProbe(assignment), reason) ?: coreTarget
    }

    internal suspend fun prepareEdgeRealtimeConnectTarget(
        assignment: RuntimeAssignmentDto,
        reason: String,
    ): RealtimeConnectTarget? {
        val suppression = edgeRealtimeSuppression
        // Suppression covers one assignment id and generation until its deadline, so a new
        // generation of the same assignment is tried at once.
        if (suppression != null &&
            suppression.assignmentId == assignment.assignmentId &&
            suppression.generation == assignment.generation &&
            SystemClock.elapsedRealtime() < suppression.untilElapsedMs
        ) {
            return null
        }
        // An endpoint is usable only if it has a node id, a socket URL, an exchange URL and a
        // ticket. The comparators pick one, and with none usable the core is used.
        val endpoint = assignment.endpoints
            .filter {
                it.nodeId.isNotBlank() && it.realtimeWssUrl.isNotBlank() &&
                    it.sessionExchangeUrl.isNotBlank() && it.ticket.isNotBlank()
            }
            .sortedWith(EndpointNodeIdThenComparator(EndpointPriorityComparator()))
            .firstOrNull() ?: return null
        // A cached edge session skips the ticket exchange. Without one, a failed exchange gives up
        // on the edge.
        if (readCachedEdgeSession() == null &&
            exchangeRuntimeAssignmentTicket(endpoint, readProbeClientInstanceId(), reason, assignment) == null
        ) {
            return null
        }
        return RealtimeConnectTarget(
            kind = RealtimeConnectKind.EDGE,
            url = endpoint.realtimeWssUrl,
            nodeId = endpoint.nodeId,
            region = endpoint.region,
            assignmentId = assignment.assignmentId,
            generation = assignment.generation,
        )
    }

    // Measures the probe candidates the assignment names and takes the assignment the server
    // resolves from them; any failure keeps the assignment as it is.
    private suspend fun resolveRuntimeNetworkProbe(assignment: RuntimeAssignmentDto): RuntimeAssignmentDto {
        val challenge = assignment.networkProbe
            ?.takeIf { it.schemaVersion <= RUNTIME_NETWORK_PROBE_SCHEMA_VERSION && it.candidates.isNotEmpty() }
            ?.let { it.copy(candidates = it.candidates.take(RUNTIME_NETWORK_PROBE_MAX_CANDIDATES)) }
            ?: return assignment
        return runCatching {
            // coroutineScope does not return until every sample coroutine launched in it has
            // finished, and it cancels the rest if one fails.
            val observations = coroutineScope {
                measureRuntimeNetworkProbeAll(this, challenge, readProbeClientInstanceId())
            }
            val request = RuntimeNetworkProbeObservationRequestDto(assignment.assignmentId, assignment.generation, observations)
            // firstNotNullOfOrNull stops at the first attempt that returns a body. An attempt that
            // throws counts as null, and the next one follows at once with no delay.
            val resolved = (1..RUNTIME_NETWORK_PROBE_MAX_COMPLETION_ATTEMPTS).firstNotNullOfOrNull {
                runCatching {
                    runtimeAssignmentExchangeApi.completeRuntimeNetworkProbe(challenge.submissionPath, request).requireBody(json)
                }.getOrNull()
            } ?: return assignment
            // The resolved assignment is saved before it is used for this connect.
            saveResolvedRuntimeAssignment(resolved)
            resolved
        }.getOrElse { assignment }
    }

    internal suspend fun measureRuntimeNetworkProbeSample(
        challenge: RuntimeNetworkProbeChallengeDto,
        candidate: RuntimeNetworkProbeCandidateDto,
        sampleIndex: Int,
        clientInstanceId: String,
    ): RuntimeNetworkProbeObservationDto {
        // The round trip is measured on elapsedRealtime from before the request, so it includes
        // reading the body. It is recorded only for ok samples.
        val startedAt = SystemClock.elapsedRealtime()
        // withTimeoutOrNull gives null on timeout, which becomes outcome "timeout". A thrown error
        // becomes "error".
        val result = withTimeoutOrNull(challenge.timeoutMs) {
            runCatching {
                // Each sample's request id joins the client instance id with a fresh UUID, so no
                // two samples share an id.
                runtimeAssignmentExchangeApi.submitRuntimeNetworkProbeSample(
                    candidate.probeUrl,
                    RuntimeNetworkProbeSampleRequestDto(candidate.ticket, sampleIndex, "$clientInstanceId:${UUID.randomUUID()}"),
                ).requireBody(json)
            }
        }
        val roundTripMs = (SystemClock.elapsedRealtime() - startedAt).toInt()
        return when {
            result == null -> RuntimeNetworkProbeObservationDto(candidate.candidateId, sampleIndex = sampleIndex, outcome = "timeout")
            result.isFailure -> RuntimeNetworkProbeObservationDto(candidate.candidateId, sampleIndex = sampleIndex, outcome = "error")
            else -> RuntimeNetworkProbeObservationDto(
                candidateId = candidate.candidateId,
                receiptId = result.getOrThrow().receiptId,
                sampleIndex = sampleIndex,
                outcome = "ok",
                roundTripMs = roundTripMs,
            )
        }
    }

    internal fun suppressEdgeForAssignment(assignment: RuntimeAssignmentDto, reason: String) {
        suppressEdge(assignment.assignmentId, assignment.generation, reason)
    }

    /**
     * Overwrites any earlier suppression, whatever assignment it was for.
     */
    private fun suppressEdge(assignmentId: String, generation: Long, reason: String) {
        edgeRealtimeSuppression = EdgeRealtimeSuppression(
            assignmentId = assignmentId,
            generation = generation,
            untilElapsedMs = SystemClock.elapsedRealtime() + EDGE_SUPPRESSION_MS,
            reason = reason,
        )
    }

    internal suspend fun handleEdgeRealtimeFailure(
        target: RealtimeConnectTarget,
        httpCode: Int,
        reason: String,
        message: String,
        notice: String,
    ) {
        recordDiagnostic("control.edge_realtime_failure", "warn", buildJsonObject {
            put("node_id", target.nodeId)
            put("assignment_id", target.assignmentId)
            put("http_code", httpCode)
            put("reason", reason)
            put("message", message)
            put("notice", notice)
        })
        // Suppressing first means the fast reconnect below finds this edge skipped and connects to
        // the core.
        suppressEdge(target.assignmentId, target.generation, reason)
        websocketReadyTimeoutJob?.cancel()
        websocketReadyTimeoutJob = null
        // webSocket is only cleared here, not closed. Pending commands fail with the edge
        // failure's reason.
        webSocket = null
        activeRealtimeTarget = null
        failPendingRealtimeCommands(reason)
        updateTerminalState { it.copy(websocketStatus = "reconnecting") }
        // The core socket takes over now; the edge is tried again once it is no longer suppressed.
        scheduleReconnect(fastReconnectDelayMs)
        // Reacquisition is scheduled for when the suppression ends, so the edge can be tried
        // again.
        scheduleRuntimeAssignmentReacquisition(reason, EDGE_SUPPRESSION_MS)
    }

    /**
     * Replaces any pending reacquisition.
     */
    internal fun scheduleRuntimeAssignmentReacquisition(reason: String, delayMs: Long = RUNTIME_ASSIGNMENT_REACQUIRE_DELAY_MS) {
        runtimeAssignmentRecoveryJob?.cancel()
        runtimeAssignmentRecoveryJob = scope.launch { runtimeAssignmentReacquisitionTask(delayMs, reason) }
    }

    // A floor request that the edge answers with "not home" goes to the core instead.
    internal suspend fun recoverFromEdgePTTHomeMismatch(
        channelId: String,
        attempt: PttAttemptTrace,
        error: Throwable,
    ): Boolean {
        // Returns false, leaving the error to the caller, unless the socket is an edge and the
        // error code is a home-routing code.
        val target = activeRealtimeTarget
        if (target?.kind != RealtimeConnectKind.EDGE ||
            !isPTTChannelHomeRoutingErrorCode((error as? ApiException)?.errorCode.orEmpty())
        ) {
            return false
        }
        // Without an authenticated session nothing is rerouted.
        val session = authSession?.takeIf { it.authenticated } ?: return false
        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.edge_home_mismatch")
        // The edge is suppressed before the socket is cancelled, so the reconnect that follows
        // goes to the core.
        suppressEdge(target.assignmentId, target.generation, "ptt_channel_not_home")
        webSocket?.cancel()
        // The same attempt is requested again, without a prearm.
        launchLocalTalkRequest(channelId, attempt, session, prearm = null)
        return true
    }

    // ---- Channels

    internal suspend fun selectChannelInternal(
        channelId: String,
        preservePendingIncomingDirect: Boolean,
        initialDirectReturnGroupChannelId: String,
    ) {
        // Throws IllegalStateException when no authenticated session is bound.
        val session = authSession?.takeIf { it.authenticated }
            ?: throw IllegalStateException("PTT session is not bound")
        // The deferred outbound direct selection is kept only when the caller asks for it.
        if (!preservePendingIncomingDirect) {
            pendingOutboundDirectAfterInboundChannelId = ""
            pendingOutboundDirectAfterInboundReturnChannelId = ""
        }
        directReturnGroupChannelId = initialDirectReturnGroupChannelId
        val current = mutableTerminalState.value
        // Reselecting a channel that is already joined does nothing further.
        if (current.selectedChannelId == channelId && current.joined) return
        // A switch stops the old heartbeat and standby expiry, and shows the new channel with
        // blank fields and an open floor until the join answers. Reselecting the same unjoined
        // channel keeps the fields and only rejoins.
        if (current.selectedChannelId != channelId) {
            heartbeatGeneration += 1
            heartbeatJob?.cancel()
            heartbeatWatchdogJob?.cancel()
            cancelPublisherStandbyExpiry()
            selectedChannelState = null
            updateTerminalState {
                it.copy(
                    selectedChannelId = channelId,
                    selectedChannelName = "",
                    selectedChannelMode = "",
                    joined = false,
                    floorOpen = true,
                    floorOwnerSessionId = "",
                    floorOwnerHandle = "",
                    floorOwnerLoginCode = "",
                    floorOwnerDisplayName = "",
                    activeParticipantCount = 0,
                    activeSessions = emptyList(),
                )
            }
            // Saved before the join, so a failed join still leaves this channel selected.
            sessionStore.saveSelectedChannelId(channelId)
        }
        // A join error propagates to the caller.
        ensureJoined(channelId, session, "select_channel")
    }

    internal suspend fun ensureJoined(channelId: String, session: AuthSessionState, reason: String) {
        // Remembering the ready generation before the join lets the check after it detect a socket
        // that became ready while the join was in flight.
        val readyGeneration = realtimeReadyGeneration
        joiningChannelId = channelId
        // The finally clears joiningChannelId even when the join throws, so events for the channel
        // stop being queued.
        val response = try {
            pttControlApi.joinPttChannel(channelId).requireData(json)
        } finally {
            joiningChannelId = ""
        }
        // If the user switched channels during the join, its answer is dropped and no heartbeat
        // starts.
        if (!isCurrentTargetChannel(channelId)) return
        applyChannelState(response.state)
        // Events that came in while the join was in flight are newer than its answer.
        val queued = replayPttEvents.filter { it.channelId == channelId }
        // Only this channel's queued events are taken out; events queued for another channel stay.
        replayPttEvents.removeAll(queued)
        queued.forEach { applyPTTEvent(it, enqueueForReplay = false) }
        // A socket that got ready while the join was in flight may be missing from its answer, and
        // the ready handler left the rejoin to this join: join again.
        if (realtimeReadyGeneration != readyGeneration && !mutableTerminalState.value.joined) {
            // Not forced, so the rejoin stops if the channel is already joined by then.
            scheduleAutoRejoinSelectedChannel(channelId, "websocket_ready", forceProbeJoin = false)
        }
        // A successful join restarts the heartbeat under a new generation.
        startHeartbeat(channelId, session.sessionId, reason)
        // With membership confirmed, the listener and the idle publisher can be prepared.
        maybeEnsureIdleListener()
        maybePreparePublisher(selectedChannelState)
    }

    /**
     * A join failure propagates to the caller, and the previous standby state then stays.
     */
    private suspend fun joinStandbyChannel(channelId: String) {
        standbyGroupChannelState = pttControlApi.joinPttChannel(channelId).requireData(json).state
    }

    internal fun isCurrentTargetChannel(channelId: String): Boolean =
        mutableTerminalState.value.selectedChannelId == channelId

    /**
     * Applies a channel state to the cache and, for the selected channel, to the UI state.
     */
    internal fun applyChannelState(state: PttChannelStateDto) {
        val channelId = state.channel.id
        // A standby channel's state is stored even though that channel is not selected.
        if (standbyGroupChannelState?.channel?.id == channelId) standbyGroupChannelState = state
        // Only the selected channel reaches selectedChannelState and the terminal state.
        if (mutableTerminalState.value.selectedChannelId != channelId) return
        selectedChannelState = state
        val sessionId = authSession?.sessionId.orEmpty()
        val floor = state.floor
        val sessions = state.activeSessions.sortedWith(SessionLabelComparator(LocalSessionFirstComparator(sessionId), this))
        // Floor fields are blank and floorOpen is true when there is no floor. joined reflects
        // this session's entry.
        updateTerminalState {
            it.copy(
                selectedChannelName = state.channel.name,
                selectedChannelMode = state.channel.channelMode,
                joined = state.hasJoinedSession(sessionId),
                assignedMemberCount = state.channel.memberCount,
                floorOpen = floor == null,
                floorOwnerSessionId = floor?.ownerSessionId.orEmpty(),
                floorOwnerHandle = floor?.ownerHandle.orEmpty(),
                floorOwnerLoginCode = floor?.ownerLoginCode.orEmpty(),
                floorOwnerDisplayName = floor?.ownerDisplayName.orEmpty(),
                activeParticipantCount = pttOnlineUserCount(state.onlineCount, state.activeSessions),
                activeSessions = sessions.map { presence ->
                    PTTActiveSessionSummary(
                        sessionId = presence.sessionId,
                        userId = presence.userId,
                        handle = presence.handle,
                        loginCode = presence.loginCode,
                        displayName = presence.displayName,
                        state = presence.state,
                        lastHeartbeatAt = presence.lastHeartbeatAt,
                        isCurrentDevice = presence.sessionId == sessionId,
                    )
                },
                pttContextMode = state.channel.channelMode,
            )
        }
    }

    /**
     * A state carried by the event wins over the one in the response.
     */
    internal fun stateForRealtimePTTEvent(event: PttEventDto, fallback: PttChannelStateDto): PttChannelStateDto =
        event.state ?: fallback

    /**
     * Clears the floor only if the cached selected state shows this session as its owner, so
     * another session's floor is left alone.
     */
    internal fun clearLocalOwnedFloorState(channelId: String, sessionId: String) {
        val state = selectedChannelState
            ?.takeIf { it.channel.id == channelId && it.floor?.ownerSessionId == sessionId }
            ?: return
        applyChannelState(state.copy(floor = null))
    }

    internal suspend fun applyPTTEvent(event: PttEventDto, enqueueForReplay: Boolean = true) {
        // Events for a channel being joined are held back until the join has answered.
        if (enqueueForReplay && event.channelId == joiningChannelId) {
            replayPttEvents += event
            return
        }
        val eventState = event.state
        eventState?.let(::applyChannelState)
        // A grant for this device's own floor request answers that request.
        val grantedFloor = eventState?.floor
        // Only a grant that names an attemptId can answer a local request. It completes the waiter
        // with the same channel and attempt, for example attempt a1 on channel C.
        if (event.type == "ptt.floor.granted" && grantedFloor != null && grantedFloor.attemptId.isNotBlank()) {
            pendingOwnedFloorEvents.values
                .firstOrNull { it.channelId == event.channelId && it.attemptId == grantedFloor.attemptId }
                ?.deferred?.complete(PttCommandResponseDto(eventState, event))
        }
        // Uses the cached selected or standby state, which was already updated above when the
        // event carried a state. An event for another channel falls back to its own state, and
        // with no state at all it stops here.
        val channelState = when (event.channelId) {
            selectedChannelState?.channel?.id -> selectedChannelState
            standbyGroupChannelState?.channel?.id -> standbyGroupChannelState
            else -> eventState
        } ?: return
        // A blank session id never equals an owner id, so every floor then counts as someone
        // else's.
        val sessionId = authSession?.sessionId.orEmpty()
        val floor = channelState.floor
        // A floor held by another session starts inbound handling. A free floor, or one of this
        // session's, ends an inbound talk active on this channel.
        if (floor != null && floor.ownerSessionId != sessionId) {
            runInboundPttEntry(event, channelState)
        } else if (activeInboundPttChannelId == event.channelId) {
            runInboundPttRestore(event.channelId)
        }
    }

    // ---- Heartbeat

    private fun startHeartbeat(channelId: String, sessionId: String, reason: String) {
        // A new generation makes any earlier loop stale, even one whose cancellation has not taken
        // effect yet.
        val generation = ++heartbeatGeneration
        heartbeatJob?.cancel()
        heartbeatWatchdogJob?.cancel()
        heartbeatChannelId = channelId
        heartbeatSessionId = sessionId
        heartbeatFailureCountForGeneration = 0
        // A lazy start lets heartbeatJob be stored and the completion handler installed before the
        // loop can run, so clearHeartbeatJob compares against the right job.
        val job = scope.launch(start = CoroutineStart.LAZY) { runHeartbeatLoop(generation, channelId, sessionId, reason) }
        heartbeatJob = job
        // Completion handlers run on whatever thread completes the job, so the handler moves back
        // onto the control thread.
        job.invokeOnCompletion { scope.launch { clearHeartbeatJob(job, generation) } }
        job.start()
    }

    private suspend fun runHeartbeatLoop(generation: Long, channelId: String, sessionId: String, reason: String) {
        var firstHeartbeat = true
        while (shouldContinueHeartbeat(generation, channelId, sessionId)) {
            // The wait comes before each beat; it is zero for the first beat.
            delay(resolveHeartbeatDelayMs(channelId, sessionId, generation, firstHeartbeat, requirePromptSuccess = false))
            // Checked again after the wait, because the channel or generation may have changed
            // during it.
            if (!shouldContinueHeartbeat(generation, channelId, sessionId)) break
            firstHeartbeat = false
            // A missing token ends the loop without reporting it as stopped.
            if (sessionStore.currentToken().isNullOrBlank()) {
                expireMissingHeartbeatToken()
                return
            }
            // Start time of this beat, taken before the watchdog is armed.
            heartbeatLastStartElapsedMs = SystemClock.elapsedRealtime()
            armHeartbeatWatchdog(generation, channelId, sessionId, reason)
            try {
                // One request covers the selected channel and, when it differs, the standby
                // channel.
                val channelIds = listOfNotNull(channelId, standbyGroupChannelState?.channel?.id?.takeIf { it != channelId })
                val ack = pttControlApi.heartbeatPttChannelsMinimal(PttHeartbeatChannelsRequestDto(channelIds)).requireData(json)
                // Only the selected channel's result can fail the beat. A missing result counts as
                // success, and all results go on to handleHeartbeatSuccess.
                val primary = ack.results.firstOrNull { it.channelId == channelId }
                if (primary != null && !primary.ok) {
                    throw ApiException(primary.message.ifBlank { "PTT heartbeat rejected" }, errorCode = primary.code)
                }
                handleHeartbeatSuccess(generation, channelId, ack.results, sessionId, reason)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // An expired sign-in ends the loop. Any other error is reported, and the loop goes
                // on.
                if (isAuthExpiredError(error)) {
                    expireHeartbeatAuth(error, channelId, sessionId, generation, reason)
                    return
                }
                reportHeartbeatFailure(error, channelId, sessionId, generation, isSessionNotJoinedError(error), reason)
            }
        }
        // Reached only when the loop's check fails, not after a return.
        reportStoppedHeartbeat(generation, channelId, sessionId)
    }

    /**
     * Replaces the previous watchdog before each request.
     */
    private fun armHeartbeatWatchdog(generation: Long, channelId: String, sessionId: String, reason: String) {
        heartbeatWatchdogJob?.cancel()
        heartbeatWatchdogJob = scope.launch {
            HeartbeatWatchdogTimer(HEARTBEAT_WATCHDOG_MS, this@PTTControlRuntime, generation, channelId, sessionId, reason).invoke()
        }
    }

    internal fun resolveHeartbeatDelayMs(
        channelId: String,
        sessionId: String,
        generation: Long,
        firstHeartbeat: Boolean,
        requirePromptSuccess: Boolean,
    ): Long = when {
        // Zero delay for the first beat, so membership is confirmed right after the join.
        firstHeartbeat -> 0L
        requirePromptSuccess || heartbeatFailureCountForGeneration > 0 -> HEARTBEAT_RETRY_MS
        else -> HEARTBEAT_INTERVAL_MS
    }

    /**
     * Rejoins the standby channel in the background only when its own result came back not ok. A
     * failed rejoin is only logged.
     */
    internal fun handleSecondaryHeartbeatResults(channelId: String, results: List<PttHeartbeatChannelResultDto>) {
        val standbyChannelId = standbyGroupChannelState?.channel?.id ?: return
        // Nothing to do when the standby channel is also the selected one.
        if (standbyChannelId == channelId || results.none { it.channelId == standbyChannelId && !it.ok }) return
        scope.launch {
            runCatching { joinStandbyChannel(standbyChannelId) }
                .onFailure { Log.w("PTTControlRuntime", "Standby channel rejoin failed channelId=$standbyChannelId: ${it.message}") }
        }
    }

    internal fun repairRealtimeControlAfterHealthyHeartbeat(channelId: String) {
        // After a healthy beat, a missing socket gets a fast reconnect, unless one is already
        // pending or the app needs an update.
        if (webSocket == null && reconnectJob?.isActive != true &&
            mutableTerminalState.value.websocketStatus != WEBSOCKET_STATUS_APP_UPDATE_REQUIRED
        ) {
            scheduleReconnect(fastReconnectDelayMs)
        }
        if (isCurrentTargetChannel(channelId)) {
            // The channel is marked joined. The rejoining status becomes "connected" only once the
            // socket is ready.
            updateTerminalState {
                it.copy(
                    joined = true,
                    websocketStatus = if (it.websocketStatus == WEBSOCKET_STATUS_CHANNEL_REJOINING && isRealtimeReady()) {
                        "connected"
                    } else {
                        it.websocketStatus
                    },
                )
            }
        }
    }

    /**
     * -1 until the first successful beat. Otherwise it is milliseconds of elapsedRealtime since
     * that beat.
     */
    internal fun heartbeatLastSuccessAgeMs(): Long =
        if (heartbeatLastSuccessElapsedMs > 0L) SystemClock.elapsedRealtime() - heartbeatLastSuccessElapsedMs else -1L

    /**
     * Only "connected" is replaced; "reconnecting", for example, stays, so the socket state is not
     * hidden by the rejoin.
     */
    internal fun channelRejoinPresentationStatus(websocketStatus: String): String =
        if (websocketStatus == "connected") WEBSOCKET_STATUS_CHANNEL_REJOINING else websocketStatus

    /**
     * Replaces any pending rejoin, so at most one runs.
     */
    internal fun scheduleAutoRejoinSelectedChannel(channelId: String, reason: String, forceProbeJoin: Boolean) {
        autoRejoinJob?.cancel()
        autoRejoinJob = scope.launch { autoRejoinSelectedChannel(channelId, reason, forceProbeJoin) }
    }

    internal suspend fun autoRejoinSelectedChannel(channelId: String, reason: String, force: Boolean) {
        val session = authSession?.takeIf { it.authenticated } ?: return
        // Without force, an already joined channel is left alone, and a channel that is no longer
        // selected is always left alone.
        if (!isCurrentTargetChannel(channelId) || (!force && mutableTerminalState.value.joined)) return
        try {
            ensureJoined(channelId, session, reason)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // An expired sign-in ends the rejoin attempts.
            if (isAuthExpiredError(error)) {
                expireAuthSession("auto_rejoin_auth_expired", error)
                return
            }
            recordDiagnostic("control.auto_rejoin_failed", "warn", buildJsonObject {
                put("channel_id", channelId)
                put("reason", reason)
                put("message", error.message.orEmpty())
            })
            // Other errors are recorded and retried through autoRejoinAfterDelay with the same
            // arguments.
            autoRejoinAfterDelay(channelId, reason, force)
        }
    }

    internal suspend fun handleNotJoinedDrift(channelId: String, message: String) {
        if (!isCurrentTargetChannel(channelId)) return
        Log.w("PTTControlRuntime", "PTT session not joined channelId=$channelId: $message")
        val sessionId = authSession?.sessionId.orEmpty()
        // The local session is removed from the cached state first, so the UI shows not joined
        // until the forced rejoin answers.
        selectedChannelState?.let { state ->
            applyChannelState(state.copy(activeSessions = state.activeSessions.filterNot { it.sessionId == sessionId }))
        }
        // Forced, because the cached state may still list this session.
        scheduleAutoRejoinSelectedChannel(channelId, "not_joined_drift", forceProbeJoin = true)
    }

    // ---- Network and interruptions

    internal fun onNetworkGenerationChanged(event: AndroidNetworkGenerationEvent) {
        // The transition is classified against the previous values before they are overwritten.
        scope.launch {
            val transition = classifyRealtimeNetworkTransition(
                firstEvent = lastNetworkGeneration == 0L,
                wasAvailable = networkAvailable,
                previousNetworkKey = lastNetworkKey,
                available = event.available,
                networkKey = event.networkKey,
            )
            lastNetworkGeneration = event.generation
            lastNetworkKey = event.networkKey
            networkAvailable = event.available
            updateTerminalState { it.copy(deviceNetworkAvailable = event.available) }
            when (transition) {
                // A loss only changes the status; the socket is not touched.
                RealtimeNetworkTransition.LOST -> updateTerminalState { it.copy(websocketStatus = "network_lost") }
                RealtimeNetworkTransition.RECOVERED, RealtimeNetworkTransition.PATH_CHANGED -> {
                    // A socket on the old path is dropped; its failure schedules the reconnect.
                    val socket = webSocket
                    // With no socket, a fast reconnect is scheduled directly.
                    if (socket != null) socket.cancel() else scheduleReconnect(fastReconnectDelayMs)
                }
                else -> Unit
            }
        }
    }

    internal fun handlePhoneCallStarted(event: AndroidPhoneCallInterruptionEvent) {
        scope.launch {
            // A second start while already interrupted is ignored.
            if (phoneCallInterrupted) return@launch
            phoneCallInterrupted = true
            recordDiagnostic("control.phone_call_started", "warn", buildJsonObject {
                put("reason", event.reason)
                put("state", event.state)
            })
            // An active talk is released before the listener is closed.
            if (desiredTalkingState == TalkingState.TALKING) stopLocalTalk()
            mediaRuntime?.closeListener("", updateNotice = false)
            updateTerminalState {
                it.copy(websocketStatus = WEBSOCKET_STATUS_PHONE_CALL, mediaNotice = PHONE_CALL_PAUSED_NOTICE)
            }
        }
    }

    /**
     * Only an interruption this runtime recorded is recovered from. The reason carries the end
     * event's reason.
     */
    internal fun handlePhoneCallEnded(event: AndroidPhoneCallInterruptionEvent) {
        scope.launch {
            if (!phoneCallInterrupted) return@launch
            phoneCallInterrupted = false
            recoverAfterExternalInterruptionInternal("phone_call_ended_${event.reason}", silent = false)
        }
    }

    internal fun recoverAfterExternalInterruptionInternal(reason: String, silent: Boolean) {
        scope.launch {
            // Does nothing while signed out or while a phone or voice call pauses PTT.
            if (authSession?.authenticated != true || phoneCallInterrupted || standaloneVoiceCallPausedId.isNotBlank()) {
                return@launch
            }
            if (!silent) {
                recordDiagnostic("control.external_recovery", payload = buildJsonObject { put("reason", reason) })
            }
            // A ready socket shows "connected", a phone-call status without a ready socket becomes
            // "connecting", and any other status is left as it is. The media notice is cleared.
            updateTerminalState {
                it.copy(
                    mediaNotice = "",
                    websocketStatus = when {
                        isRealtimeReady() -> "connected"
                        it.websocketStatus == WEBSOCKET_STATUS_PHONE_CALL -> "connecting"
                        else -> it.websocketStatus
                    },
                )
            }
            // The socket is opened if it is missing, and the selected channel is then rejoined by
            // force in this same coroutine.
            if (webSocket == null) connectRealtime(reason)
            val channelId = mutableTerminalState.value.selectedChannelId
            if (channelId.isNotBlank()) autoRejoinSelectedChannel(channelId, reason, force = true)
        }
    }

    // ---- Local talk

    private fun startLocalTalk() {
        // The wish to talk is set before the checks and reset on a refusal. pressButtonDown stays
        // true until the release.
        desiredTalkingState = TalkingState.TALKING
        pressButtonDown = true
        val session = authSession?.takeIf { it.authenticated }
        val current = mutableTerminalState.value
        val channelId = current.selectedChannelId
        // Checks run in order. For example, a press while unjoined and during a phone call shows
        // the not-ready notice, not the phone-call one.
        val refusal = when {
            session == null || selectedChannelState == null || !current.joined -> PTT_NOT_READY_NOTICE
            phoneCallInterrupted -> PHONE_CALL_PAUSED_NOTICE
            standaloneVoiceCallPausedId.isNotBlank() -> STANDALONE_VOICE_CALL_ACTIVE_NOTICE
            current.isReceivingRemoteTalk() -> RECEIVING_REMOTE_TALK_NOTICE
            else -> null
        }
        // Testing session == null again gives the compiler a non-null session below.
        if (refusal != null || session == null) {
            desiredTalkingState = TalkingState.IDLE
            updateTerminalState { it.copy(mediaNotice = refusal.orEmpty()) }
            return
        }
        // Each accepted press gets a new attempt for telemetry and for matching answers.
        val attempt = telemetryReporter.newAttempt(channelId)
        // The idle prepare is cancelled but handed to the prearm, which receives it as a
        // parameter.
        val supersededIdlePrepare = publisherPrepareJob
        supersededIdlePrepare?.cancel()
        cancelLocalTalkPrearm()
        localTalkAttempt = attempt
        activePublisherAttempt = attempt
        localTalkPhase = null
        updateTerminalState { it.copy(holdActive = true, mediaNotice = "") }
        // The phase starts at REQUESTING_FLOOR when the socket is ready, and at WAITING_CONTROL
        // otherwise.
        updateLocalTalkPhase(
            channelId,
            if (isRealtimeReady()) LocalTalkPhase.REQUESTING_FLOOR else LocalTalkPhase.WAITING_CONTROL,
            attempt,
        )
        // resetOnIdle is false, so nothing prepared is torn down on entering TALKING.
        setPttState(PttState.TALKING, activeChannelId = channelId, talkHint = "", resetOnIdle = false)
        // The prearm runs on the worker scope, in parallel with the floor request.
        val prearm = workerScope.async { localTalkPrearm(channelId, attempt, supersededIdlePrepare) }
        localTalkPrearmJob = prearm
        launchLocalTalkRequest(channelId, attempt, session, prearm)
    }

    private fun launchLocalTalkRequest(
        channelId: String,
        attempt: PttAttemptTrace,
        session: AuthSessionState,
        prearm: Deferred<Unit>?,
    ) {
        // A lazy start lets the job be stored as localTalkRequestJob and activePressId before it
        // runs.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            if (prearm != null) {
                // Optimistic activation is launched on the worker scope, not as a child of this
                // job, so cancelling the request does not cancel it.
                workerScope.launch {
                    LocalTalkOptimisticActivation(this@PTTControlRuntime, channelId, session, attempt, prearm).invoke()
                }
            }
            try {
                // The floor answer updates the channel state first. A grant to this session then
                // runs the granted update before the general response handling.
                val transport = LocalTalkFloorRequest(this@PTTControlRuntime, channelId, attempt, session).invoke()
                telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.floor_response", payload = buildJsonObject {
                    put("transport", transport.transport)
                })
                applyChannelState(stateForRealtimePTTEvent(transport.response.event, transport.response.state))
                if (transport.response.state.floor?.ownerSessionId == session.sessionId) {
                    LocalTalkFloorGrantedUpdate(this@PTTControlRuntime, channelId).invoke()
                }
                applyLocalTalkFloorResponse(channelId, attempt, transport.response, session)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // An expired sign-in ends the talk through expireLocalTalkAuth. Other errors go to
                // the failure handling with the attempt.
                if (isAuthExpiredError(error)) {
                    expireLocalTalkAuth(error)
                } else {
                    handleLocalTalkRequestFailure(channelId, attempt, error)
                }
            }
        }
        localTalkRequestJob = job
        activePressId = job
        // The completion handler moves back onto the control thread before clearing.
        job.invokeOnCompletion { scope.launch { clearLocalTalkRequestJob(job) } }
        job.start()
    }

    private fun stopLocalTalk() {
        pressButtonDown = false
        // When there is nothing to release, only pressButtonDown is lowered; for example, a second
        // release in a row returns here.
        if (desiredTalkingState != TalkingState.TALKING && pttState.value != PttState.TALKING) return
        desiredTalkingState = TalkingState.IDLE
        updateTerminalState { it.copy(holdActive = false) }
        // Without a session or a channel to release on, the hold is dropped and no release job
        // starts.
        val session = authSession ?: return
        val attempt = localTalkAttempt
        val channelId = activeChannelId ?: attempt?.channelId ?: return
        // Recording the released attempt lets its late floor answer continue through
        // shouldContinueReleasedAttempt.
        pendingReleaseGraceChannelId = channelId
        pendingReleaseGraceAttemptId = attempt?.attemptId.orEmpty()
        val releaseRequestedAtElapsedMs = SystemClock.elapsedRealtime()
        // Whether to hold the release grace is decided at release time, while the publisher may
        // still be starting.
        val deferReleaseForLatch = shouldHoldReleaseGrace()
        val job = scope.launch(start = CoroutineStart.LAZY) {
            runLocalTalkRelease(deferReleaseForLatch, channelId, attempt, releaseRequestedAtElapsedMs, session)
        }
        // The release becomes the current transition, superseding any earlier release.
        talkingTransitionJob = job
        activePressId = job
        localTalkReleaseJob = job
        job.invokeOnCompletion { scope.launch { clearLocalTalkReleaseJob(job) } }
        job.start()
    }

    /**
     * Sets the talk state and its channel together.
     */
    internal fun setPttState(
        state: PttState,
        activeChannelId: String?,
        talkHint: String,
        resetOnIdle: Boolean,
        skipTelemetryEmit: Boolean = false,
    ) {
        pttState.value = state
        this.activeChannelId = activeChannelId
        // A non-talking state with resetOnIdle clears the press job and capture holds and closes
        // the publisher.
        if (resetOnIdle && state != PttState.TALKING) {
            activePressId = null
            publisherCaptureHolds.clear()
            mediaRuntime?.closePublisher("", updateNotice = false)
        }
        // STANDBY with a channel also starts that channel's standby handling.
        if (state == PttState.STANDBY && activeChannelId != null) rememberTrustedStandbyAndSchedule(activeChannelId)
        if (!skipTelemetryEmit) {
            telemetryReporter.emitAsync(
                activePublisherAttempt,
                "publisher",
                "client.publisher.state_${state.name.lowercase()}",
                payload = buildJsonObject { put("talk_hint", talkHint) },
            )
        }
    }

    /**
     * False when there is no current attempt, when attempt is null, or when the channel or
     * attemptId differs.
     */
    internal fun matchesLocalTalkAttempt(channelId: String, attempt: PttAttemptTrace?): Boolean {
        val current = localTalkAttempt ?: return false
        return attempt != null && current.channelId == channelId && current.attemptId == attempt.attemptId
    }

    internal fun hasLocalTalkAttempt(channelId: String): Boolean = localTalkAttempt?.channelId == channelId

    /**
     * Also clears the per-attempt recorder and first-frame times, so a later attempt starts from
     * zero.
     */
    internal fun clearLocalTalkAttempt() {
        localTalkAttempt = null
        localTalkPhase = null
        activePublisherAttempt = null
        publisherRecorderStartedAtMs.clear()
        publisherFirstLocalAudioFrameAtMs.clear()
        refreshTerminalPublisherState()
    }

    internal fun updateLocalTalkPhase(
        channelId: String,
        phase: LocalTalkPhase,
        attempt: PttAttemptTrace?,
        allowDowngrade: Boolean = false,
    ) {
        // An update for an attempt other than the current one is ignored.
        if (!matchesLocalTalkAttempt(channelId, attempt)) return
        val current = localTalkPhase
        // Phases are compared by enum order, so a phase declared before the current one is ignored
        // unless allowDowngrade is set.
        if (!allowDowngrade && current != null && phase < current) return
        localTalkPhase = phase
        refreshTerminalPublisherState()
    }

    internal fun refreshTerminalPublisherState() {
        // With no attempt the status is "idle", whatever phase is left over. talkReady is true
        // only in READY.
        val status = when (localTalkPhase.takeIf { localTalkAttempt != null }) {
            null -> "idle"
            LocalTalkPhase.WAITING_CONTROL, LocalTalkPhase.REQUESTING_FLOOR, LocalTalkPhase.HOT_PENDING_CONFIRM -> "requesting"
            LocalTalkPhase.FLOOR_GRANTED, LocalTalkPhase.ACTIVATING -> "connecting"
            LocalTalkPhase.READY -> "talking"
            LocalTalkPhase.RELEASING -> "releasing"
        }
        updateTerminalState { it.copy(publisherStatus = status, talkReady = status == "talking") }
    }

    internal fun cancelLocalTalkPrearm() {
        localTalkPrearmJob?.cancel()
        localTalkPrearmJob = null
    }

    internal fun cancelLocalTalkRequest() {
        localTalkRequestJob?.cancel()
        localTalkRequestJob = null
    }

    internal fun cancelPublisherActivation() {
        publisherActivationJob?.cancel()
        publisherActivationJob = null
        publisherActivationAttemptId = ""
    }

    internal fun cancelPublisherStandbyExpiry() {
        publisherStandbyExpiryJob?.cancel()
        publisherStandbyExpiryJob = null
    }

    // A request answered after its release began still goes on while the release's grace runs.
    internal fun shouldContinueReleasedAttempt(channelId: String, attempt: PttAttemptTrace?): Boolean =
        desiredTalkingState == TalkingState.TALKING ||
            (pendingReleaseGraceChannelId == channelId && pendingReleaseGraceAttemptId == attempt?.attemptId)

    /**
     * A release goes on only while it is still the latest transition, the key has not been pressed
     * again, and the attempt is either cleared or the one being released.
     */
    internal fun shouldContinueLocalTalkRelease(channelId: String, attempt: PttAttemptTrace, launchedJob: Job): Boolean =
        talkingTransitionJob === launchedJob &&
            desiredTalkingState != TalkingState.TALKING &&
            (localTalkAttempt == null || matchesLocalTalkAttempt(channelId, attempt))

    // Grace holds while the publisher is still coming up for the attempt being released.
    internal fun shouldHoldReleaseGrace(): Boolean =
        localTalkAttempt != null &&
            (publisherActivationJob?.isActive == true ||
                localTalkPhase == LocalTalkPhase.FLOOR_GRANTED || localTalkPhase == LocalTalkPhase.ACTIVATING)

    /**
     * Each round asks the control thread for the current state. The wait stops as soon as grace no
     * longer applies, a first frame has gone out, or neither activation nor recorder is running.
     */
    internal suspend fun waitForPublisherReleaseGrace(channelId: String, attempt: PttAttemptTrace?) {
        attempt ?: return
        // Carried from round to round, so each snapshot knows whether the recorder had already
        // started.
        var extendedForRecorderStart = false
        repeat((PUBLISHER_RELEASE_GRACE_MS / RELEASE_GRACE_POLL_MS).toInt()) {
            val grace = onControl { publisherReleaseGraceState(channelId, attempt) }
            if (!grace.shouldContinue || grace.firstLocalAudioFrameAtElapsedMs > 0L) return
            val snapshot = onControl { publisherReleaseGraceSnapshot(channelId, attempt, extendedForRecorderStart) }
            if (!snapshot.activationActive && !snapshot.recorderStarted) return
            extendedForRecorderStart = snapshot.recorderStarted
            delay(RELEASE_GRACE_POLL_MS)
        }
    }

    internal suspend fun waitForMinimumLocalTalkBurst(channelId: String, attempt: PttAttemptTrace?, currentTransition: Job?) {
        attempt ?: return
        currentTransition ?: return
        // The floor request is let finish first, so the release knows whether the floor is ours.
        withTimeoutOrNull(LOCAL_TALK_REQUEST_SETTLE_MS) { onControl { localTalkRequestJob }?.join() }
        // For example, an attempt started at 10 000 with now at 10 120 waits 180 ms more; an
        // attempt older than 300 ms waits nothing.
        val remainingMs = attempt.startedElapsedRealtimeMs + MINIMUM_LOCAL_TALK_BURST_MS - SystemClock.elapsedRealtime()
        if (remainingMs > 0L && onControl { shouldContinueMinimumLocalTalkBurst(channelId, attempt, currentTransition) }) {
            delay(remainingMs)
        }
    }

    internal suspend fun waitForShortBurstReleaseHang(
        channelId: String,
        attempt: PttAttemptTrace?,
        currentTransition: Job?,
        releaseRequestedAtElapsedMs: Long,
    ) {
        attempt ?: return
        currentTransition ?: return
        val firstFrameAt = onControl { publisherFirstLocalAudioFrameAt(channelId, attempt) }
        // No hang without a first frame, or when the burst was already 500 ms long at release.
        if (firstFrameAt <= 0L || releaseRequestedAtElapsedMs - firstFrameAt >= SHORT_BURST_RELEASE_HANG_MS) return
        val remainingMs = firstFrameAt + SHORT_BURST_RELEASE_HANG_MS - SystemClock.elapsedRealtime()
        if (remainingMs > 0L && onControl { shouldContinueShortBurstReleaseHang(channelId, attempt, currentTransition) }) {
            delay(remainingMs)
        }
    }

    internal suspend fun waitForPublisherPostReleaseTail(
        channelId: String,
        attempt: PttAttemptTrace?,
        currentTransition: Job?,
        releaseRequestedAtElapsedMs: Long,
    ) {
        attempt ?: return
        currentTransition ?: return
        // PTTReleaseTailPolicy gives the remaining tail from the release time. The wait happens
        // only while the release is still current.
        val remainingMs = PTTReleaseTailPolicy.remainingMs(releaseRequestedAtElapsedMs, SystemClock.elapsedRealtime())
        if (remainingMs > 0L && onControl { shouldContinuePublisherPostReleaseTail(channelId, attempt, currentTransition) }) {
            delay(remainingMs)
        }
    }

    internal suspend fun requestPttFloor(channelId: String, attempt: PttAttemptTrace): PttCommandTransportResponse {
        // Without a ready socket, HTTP alone is used.
        if (!isRealtimeReady()) return requestPttFloorHttp(channelId, attempt, "http")
        val command = PttRealtimeCommandDto(UUID.randomUUID().toString(), "floor_request", channelId, attempt.attemptId)
        // Realtime and HTTP race under supervisorScope, so one of them failing does not cancel the
        // other.
        return supervisorScope {
            val realtimeResponse = async { requestRealtimeFloor(command, attempt) }
            val httpResponse = async { requestHttpFallbackFloor(channelId, attempt) }
            select {
                // If the realtime call finishes first, its result decides what happens next.
                realtimeResponse.onJoin {
                    val realtimeError = realtimeResponse.completionError()
                    // A refusal from the server stands; only a failed transport falls back to HTTP.
                    if (realtimeError is ApiException) {
                        httpResponse.cancel()
                        throw realtimeError
                    }
                    // The realtime answer, or null after a transport failure, goes to
                    // awaitRequestPttFloorHttp together with the HTTP call. A null result from it
                    // fails the request with IOException.
                    awaitRequestPttFloorHttp(if (realtimeError == null) realtimeResponse.await() else null, httpResponse)
                        ?: throw IOException("PTT floor request got no response")
                }
                // If HTTP answers first, cancelRealtimeOnResponse settles the realtime side.
                httpResponse.onAwait { response -> cancelRealtimeOnResponse(response, realtimeResponse) }
            }
        }
    }

    internal suspend fun requestPttFloorHttp(channelId: String, attempt: PttAttemptTrace, transport: String): PttCommandTransportResponse =
        PttCommandTransportResponse(
            response = pttControlApi.requestPttFloor(channelId, attempt.attemptId).requireData(json),
            transport = transport,
        )

    internal suspend fun releasePttFloor(channelId: String): PttCommandResponseDto {
        // Without a ready socket, HTTP alone is used.
        if (!isRealtimeReady()) return releasePttFloorHttp(channelId)
        // The command carries the current attempt id, or null when there is none.
        val command = PttRealtimeCommandDto(UUID.randomUUID().toString(), "floor_release", channelId, localTalkAttempt?.attemptId)
        return supervisorScope {
            val realtimeResponse = async { releasePttFloorRealtimeCall(command) }
            val httpResponse = async { releasePttFloorHttpFallback(channelId) }
            select {
                realtimeResponse.onJoin {
                    // A realtime failure of any kind leaves the result to the HTTP side.
                    val realtimeCandidate = if (realtimeResponse.completionError() == null) realtimeResponse.await() else null
                    awaitReleasePttFloorHttp(realtimeCandidate, httpResponse)
                }
                httpResponse.onAwait { result -> resolveReleasePttFloorRealtime(result, realtimeResponse) }
            }
        }
    }

    internal suspend fun releasePttFloorHttp(channelId: String): PttCommandResponseDto =
        pttControlApi.releasePttFloor(channelId).requireData(json)

    // With no floor to give back, the attempt ends and the last known floor state stands.
    internal fun applyFloorSnapshotLocked() {
        // The attempt is kept if the key has been pressed again meanwhile.
        if (desiredTalkingState != TalkingState.TALKING) clearLocalTalkAttempt()
        selectedChannelState?.let(::applyChannelState)
    }

    internal fun handleSupersededLocalTalkReleaseResponse(
        channelId: String,
        session: AuthSessionState,
        attempt: PttAttemptTrace?,
        response: PttCommandResponseDto,
    ) {
        // A newer press keeps its own talk state; only the server's floor state is taken.
        Log.i("PTTControlRuntime", "superseded release answered channelId=$channelId sessionId=${session.sessionId} attemptId=${attempt?.attemptId.orEmpty()}")
        applyChannelState(response.state)
    }

    // ---- Publisher

    internal fun requestPublisherActivation(channelId: String, attempt: PttAttemptTrace?, allowPendingFloor: Boolean = false) {
        // Needs a session id. Sending is authorized only while this session holds the floor, and
        // only then does the phase move to ACTIVATING.
        val sessionId = authSession?.sessionId ?: return
        val attemptId = attempt?.attemptId.orEmpty()
        val sendAuthorized = selectedChannelState?.floor?.ownerSessionId == sessionId
        // A newer activation replaces the older one.
        publisherActivationJob?.cancel()
        publisherActivationAttemptId = attemptId
        if (sendAuthorized) updateLocalTalkPhase(channelId, LocalTalkPhase.ACTIVATING, attempt)
        publisherActivationJob = workerScope.launch {
            runPublisherActivation(this@PTTControlRuntime, allowPendingFloor, channelId, attempt, sendAuthorized, sessionId, attemptId)
        }
    }

    /**
     * Wraps the check in a suspending lambda, so it can be evaluated later with the arguments
     * captured here.
     */
    internal fun requestPublisherShouldRun(channelId: String, sessionId: String, allowPendingFloor: Boolean): suspend () -> Boolean =
        { shouldRunPublisherActivation(channelId, sessionId, allowPendingFloor) }

    /**
     * The failure handler runs only for a known attempt.
     */
    internal fun requestPublisherFailure(
        sessionId: String,
        channelId: String,
        allowPendingFloor: Boolean,
        attempt: PttAttemptTrace?,
        error: Throwable,
    ): suspend () -> Unit = {
        if (attempt != null) handlePublisherActivationFailure(sessionId, channelId, allowPendingFloor, attempt, error)
    }

    /**
     * Clearing happens only when the owning job is known.
     */
    internal fun publisherActivationResult(activated: Boolean, attemptId: String, ownerJob: Job?): suspend () -> Unit = {
        if (ownerJob != null) {
            clearPublisherActivationAttempt(activated, attemptId, ownerJob)
        }
    }

    /**
     * False for a null state or another channel. Otherwise it needs a press, plus either this
     * session owning the floor or a pending floor being allowed.
     */
    internal fun shouldActivatePublisher(
        channelId: String,
        sessionId: String,
        state: PttChannelStateDto?,
        pendingFloorAllowed: Boolean,
    ): Boolean =
        state?.channel?.id == channelId &&
            desiredTalkingState == TalkingState.TALKING &&
            (state.floor?.ownerSessionId == sessionId || pendingFloorAllowed)

    internal suspend fun maybeStartPendingFloorPublisherActivation(
        channelId: String,
        session: AuthSessionState,
        attempt: PttAttemptTrace,
        prearm: Deferred<Unit>,
    ) {
        // Nothing starts unless the prearm completed.
        if (!awaitLocalTalkPrearm(prearm)) return
        onControl {
            if (evaluatePendingFloorActivation(channelId, session.sessionId, attempt) == PendingFloorActivationAction.STARTED) {
                requestPublisherActivation(channelId, attempt, allowPendingFloor = true)
            }
        }
    }

    internal fun evaluatePendingFloorActivation(
        channelId: String,
        sessionId: String,
        attempt: PttAttemptTrace,
    ): PendingFloorActivationAction = when {
        // A stale attempt or a released key stops the pending start.
        !matchesLocalTalkAttempt(channelId, attempt) || desiredTalkingState != TalkingState.TALKING ->
            PendingFloorActivationAction.STOP
        // Once the floor is ours the grant starts the publisher.
        selectedChannelState?.floor?.ownerSessionId == sessionId -> PendingFloorActivationAction.STOP
        // Only a resident hot publisher on a joined, quiet channel may start before the grant.
        shouldPrimeImmediateTalkReady(channelId) -> PendingFloorActivationAction.STARTED
        else -> PendingFloorActivationAction.WAIT
    }

    // Only a resident hot publisher may start capturing before the floor is confirmed.
    internal fun shouldPrimeImmediateTalkReady(channelId: String): Boolean =
        deviceCapabilityProfile.residentHotTalkPublisher &&
            selectedChannelState?.channel?.id == channelId &&
            selectedChannelState.hasJoinedSession(authSession?.sessionId.orEmpty()) &&
            !mutableTerminalState.value.isReceivingRemoteTalk()

    internal fun maybePreparePublisher(state: PttChannelStateDto?) {
        // Needs a channel state and a media runtime.
        val channelId = state?.channel?.id ?: return
        val media = mediaRuntime ?: return
        val sessionId = authSession?.sessionId
        // The new generation makes any earlier prepare job do nothing when it runs.
        val generation = ++publisherPrepareGeneration
        publisherPrepareJob?.cancel()
        val job = workerScope.launch(start = CoroutineStart.LAZY) {
            // The decision is made on the control thread when the job runs, since the channel or
            // the hold may have changed since it was scheduled.
            if (!onControl { shouldMaintainIdlePublisher(channelId, sessionId, generation) }) return@launch
            // A warm standby wins over a local offer prearm when the profile enables both.
            when {
                deviceCapabilityProfile.warmStandbyPublisher -> media.ensurePublisherStandby(channelId)
                deviceCapabilityProfile.localOfferPrearmPublisher -> media.ensurePublisherLocalOfferPrearm(channelId)
            }
            // Capture precreation is independent of the two choices above.
            if (deviceCapabilityProfile.precreateIdleCaptureResources) media.ensurePublisherCapturePrecreated(channelId)
        }
        publisherPrepareJob = job
        job.invokeOnCompletion { scope.launch { clearPublisherPrepareJob(job) } }
        job.start()
    }

    /**
     * Requires the current generation, a joined session on the selected channel, no held key, and
     * at least one idle publisher feature enabled in the profile.
     */
    internal fun shouldMaintainIdlePublisher(channelId: String, sessionId: String?, generation: Long): Boolean =
        generation == publisherPrepareGeneration &&
            sessionId != null &&
            isCurrentTargetChannel(channelId) &&
            selectedChannelState.hasJoinedSession(sessionId) &&
            !mutableTerminalState.value.holdActive &&
            (deviceCapabilityProfile.maintainIdlePublisherStandby ||
                deviceCapabilityProfile.maintainIdlePublisherLocalOfferPrearm ||
                deviceCapabilityProfile.precreateIdleCaptureResources)

    internal fun maybeEnsureIdleListener() {
        val state = selectedChannelState ?: return
        val media = mediaRuntime ?: return
        // No listener is started during a call pause or without a joined session.
        if (phoneCallInterrupted || standaloneVoiceCallPausedId.isNotBlank() ||
            !state.hasJoinedSession(authSession?.sessionId.orEmpty())
        ) {
            return
        }
        val channelId = state.channel.id
        // The lambda lets the media runtime check later that the channel is still selected.
        workerScope.launch { media.ensureListener(channelId, null) { isCurrentTargetChannel(channelId) } }
    }

    /**
     * Needs the profile option, a positive grace and a channel that is still selected.
     */
    internal fun shouldReusePublisherStandbyOnRelease(channelId: String): Boolean =
        deviceCapabilityProfile.reuseActivePublisherAsStandby &&
            deviceCapabilityProfile.publisherStandbyReleaseGraceMs > 0L &&
            isCurrentTargetChannel(channelId)

    /**
     * A fresh press trusts a remote standby only when both the trusted id and the prepared standby
     * name this channel.
     */
    internal fun shouldTrustRemoteStandbyForFreshPress(channelId: String): Boolean =
        trustedRemoteStandbyChannelId == channelId && preparedPtt?.standbyChannelId == channelId

    /**
     * Also records the channel as the prepared standby.
     */
    internal fun rememberTrustedRemoteStandby(channelId: String) {
        trustedRemoteStandbyChannelId = channelId
        preparedPtt = PreparedPttStandby(standbyChannelId = channelId)
    }

    /**
     * Leaves a trust for another channel in place.
     */
    internal fun clearTrustedRemoteStandby(channelId: String) {
        if (trustedRemoteStandbyChannelId == channelId) trustedRemoteStandbyChannelId = ""
    }

    /**
     * Leaves a standby for another channel in place.
     */
    internal fun clearWarmPublisherPath(channelId: String) {
        if (preparedPtt?.standbyChannelId == channelId) preparedPtt = null
    }

    /**
     * Replaces any pending expiry. The grace comes from the device profile.
     */
    internal fun schedulePublisherStandbyExpiry(channelId: String) {
        cancelPublisherStandbyExpiry()
        val graceMillis = deviceCapabilityProfile.publisherStandbyReleaseGraceMs
        val job = workerScope.launch(start = CoroutineStart.LAZY) { publisherStandbyExpiryTask(this, graceMillis, channelId) }
        publisherStandbyExpiryJob = job
        job.start()
    }

    internal fun publisherStandbySnapshot(channelId: String): PublisherStandbySnapshot? {
        // Null when no standby is prepared for this channel.
        if (preparedPtt?.standbyChannelId != channelId) return null
        // For example, still selected with the key held gives canExtend true, while selected with
        // neither a hold nor an attempt gives false.
        val (holdActive, hasAttempt, stillSelected) = snapshotPublisherStandbyState(channelId)
        return PublisherStandbySnapshot(canExtend = stillSelected && (holdActive || hasAttempt))
    }

    internal fun finishPublisherStandby(selfJob: Job?) {
        selfJob?.let(::clearPublisherStandbyExpiryJob)
    }

    /**
     * For example, channel C and attempt a1 give "C|a1".
     */
    private fun publisherKey(channelId: String, attempt: PttAttemptTrace): String = "$channelId|${attempt.attemptId}"

    internal fun publisherRecorderStartedAt(channelId: String, attempt: PttAttemptTrace): Long =
        publisherRecorderStartedAtMs[publisherKey(channelId, attempt)] ?: 0L

    internal fun publisherFirstLocalAudioFrameAt(channelId: String, attempt: PttAttemptTrace): Long =
        publisherFirstLocalAudioFrameAtMs[publisherKey(channelId, attempt)] ?: 0L

    internal fun handlePublisherIceConnected(channelId: String, attempt: PttAttemptTrace?) {
        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.connected")
    }

    internal fun handlePublisherRecorderStarted(channelId: String, attempt: PttAttemptTrace?) {
        // The hold is recorded even for a null attempt, but a start time needs one.
        publisherCaptureHolds[channelId] = attempt
        attempt?.let { publisherRecorderStartedAtMs[publisherKey(channelId, it)] = SystemClock.elapsedRealtime() }
        // The phase becomes READY only while this session holds the floor.
        if (selectedChannelState?.floor?.ownerSessionId == authSession?.sessionId) {
            updateLocalTalkPhase(channelId, LocalTalkPhase.READY, attempt)
        }
    }

    /**
     * Releases the capture hold for the channel.
     */
    internal fun handlePublisherRecorderStopped(channelId: String, attempt: PttAttemptTrace?) {
        publisherCaptureHolds.remove(channelId)
        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.recorder_stopped")
    }

    /**
     * Recorded first, so the release hang and grace can see the first frame.
     */
    internal fun handlePublisherFirstLocalRtp(channelId: String, attempt: PttAttemptTrace?) {
        attempt?.let { publisherFirstLocalAudioFrameAtMs[publisherKey(channelId, it)] = SystemClock.elapsedRealtime() }
        telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.first_local_audio")
    }

    /**
     * The capture hold is dropped first.
     */
    internal fun handlePublisherClosed(channelId: String, attempt: PttAttemptTrace?, notice: String) {
        publisherCaptureHolds.remove(channelId)
        // The notice is shown only for the current attempt's publisher.
        if (notice.isNotBlank() && matchesLocalTalkAttempt(channelId, attempt)) {
            updateTerminalState { it.copy(mediaNotice = notice) }
        }
    }

    // ---- Incoming talk

    internal fun shouldAcceptIncomingAudioFrame(frame: PttAudioFrameDto): Boolean {
        // Frames are dropped during any call pause.
        if (phoneCallInterrupted || standaloneVoiceCallPausedId.isNotBlank()) return false
        // Frames sent by this session are dropped. A frame with no sender id is not treated as
        // this session's own.
        if (frame.senderSessionId != null && frame.senderSessionId == authSession?.sessionId) return false
        val selected = selectedChannelState?.channel
        val standby = standbyGroupChannelState?.channel
        // The selected channel needs receive enabled, and the standby channel also needs the key
        // not held; for example, a standby group frame that arrives while talking is dropped.
        return (frame.channelId == selected?.id && selected.receiveEnabled) ||
            (frame.channelId == standby?.id && standby.receiveEnabled && !mutableTerminalState.value.holdActive) ||
            // A contact's direct talk is heard while it lasts, whatever channel is selected.
            (frame.channelId == activeInboundPttChannelId && activeInboundPttChannelMode == "direct")
    }

    /**
     * The state is written only when the source type changes.
     */
    internal fun rememberIncomingAudioFrameSource(frame: PttAudioFrameDto) {
        val sourceType = frame.sourceType.orEmpty()
        if (mutableTerminalState.value.remoteAudioSourceType != sourceType) {
            updateTerminalState { it.copy(remoteAudioSourceType = sourceType) }
        }
    }

    /**
     * Enters inbound talk for a floor held by another session.
     */
    internal suspend fun enterInboundPTT(event: PttEventDto, state: PttChannelStateDto) {
        val floor = state.floor ?: return
        val channelId = state.channel.id
        // Runs once per channel; a repeated event for the same channel returns before anything
        // else.
        if (activeInboundPttChannelId == channelId) return
        activeInboundPttChannelId = channelId
        activeInboundPttChannelMode = state.channel.channelMode
        // The observed attempt ties listener telemetry to the sender's attempt and burst ids.
        val attempt = telemetryReporter.observeAttempt(floor.attemptId, channelId, floor.burstId)
        telemetryReporter.emitAsync(attempt, "listener", "client.listener.floor_observed", payload = buildJsonObject {
            put("event_type", event.type)
        })
        val speakerName = pttPersonLabel(floor.ownerDisplayName, floor.ownerLoginCode, floor.ownerHandle)
        updateTerminalState { it.copy(listenerStatus = "receiving") }
        val selectedChannelId = mutableTerminalState.value.selectedChannelId
        // A listener is started here only for a channel other than the one selected.
        if (channelId != selectedChannelId) {
            mediaRuntime?.let { media -> workerScope.launch { media.ensureListener(channelId, attempt) } }
        }
        if (state.channel.channelMode == "direct") {
            // The return channel is remembered only when a different channel was selected;
            // otherwise the previous value stays.
            if (selectedChannelId.isNotBlank() && selectedChannelId != channelId) incomingDirectPttReturnChannelId = selectedChannelId
            updateTerminalState {
                it.copy(
                    directCallRevision = it.directCallRevision + 1,
                    directCallActive = true,
                    directCallChannelId = channelId,
                    directCallConversationId = state.channel.linkedConversationId,
                    directCallCallerName = speakerName,
                )
            }
            // tryEmit returns false when the buffer is full, and the event is then lost.
            mutableAppRealtimeEvents.tryEmit(
                AppRealtimeEvent.DirectPttIncoming(channelId, floor.ownerUserId, speakerName, incomingDirectPttReturnChannelId),
            )
        } else {
            mutableAppRealtimeEvents.tryEmit(AppRealtimeEvent.PttIncoming(channelId, state.channel.name, speakerName))
        }
        scheduleListenerRecoveryWatch(channelId, attempt)
    }

    // When the floor is someone else's but no audio arrives, the listener is rebuilt once.
    private fun scheduleListenerRecoveryWatch(channelId: String, attempt: PttAttemptTrace) {
        // The delay comes from the device profile.
        val delayMs = deviceCapabilityProfile.listenerRecoveryDelayMs
        val media = mediaRuntime ?: return
        // Skipped when the profile disables it, the attempt has no id, or the attempt was already
        // recovered.
        if (delayMs <= 0L || attempt.attemptId.isBlank() || listenerRecoveryCompletedAttemptId == attempt.attemptId) return
        workerScope.launch {
            delay(delayMs)
            val rebuildContext = onControl { buildListenerRebuildContext(attempt) }
            // A watch that is no longer needed is only reported.
            if (!rebuildContext.shouldRun) {
                onControl { emitListenerRebuildWatchCleared(attempt, rebuildContext) }
                return@launch
            }
            // If audio is already arriving, the watch ends without a rebuild.
            if (!media.isListenerAwaitingFirstPacket(channelId, attempt.attemptId)) {
                onControl { markListenerRecoveryCompleted(attempt) }
                return@launch
            }
            // A successful rebuild marks the attempt done, so it is not watched again.
            runCatching { media.rebuildListener(channelId, attempt, "") }
                .onSuccess { onControl { markListenerRecoveryCompleted(attempt) } }
                .onFailure { onControl { emitListenerRebuildFailed(attempt, rebuildContext) } }
        }
    }

    /**
     * Only the channel of the active inbound talk is restored.
     */
    internal suspend fun restoreAfterInboundOrDirectPTT(channelId: String) {
        if (activeInboundPttChannelId != channelId) return
        activeInboundPttChannelId = ""
        activeInboundPttChannelMode = ""
        markIncomingPttIdle()
        updateTerminalState {
            if (it.directCallChannelId == channelId && it.directCallActive) {
                it.copy(directCallRevision = it.directCallRevision + 1, directCallActive = false)
            } else {
                it
            }
        }
        // A listener is started again only when another channel had the inbound talk.
        if (channelId != mutableTerminalState.value.selectedChannelId) maybeEnsureIdleListener()
        // A deferred outbound direct selection may go ahead now.
        restoreOutboundDirectPttIfNeeded(channelId)
    }

    // An outbound direct selection held back while a direct talk came in goes ahead once it ended.
    internal suspend fun restoreOutboundDirectPttIfNeeded(channelId: String) {
        val pendingChannelId = pendingOutboundDirectAfterInboundChannelId
        // It waits while another inbound talk runs or the key is held.
        if (pendingChannelId.isBlank() || activeInboundPttChannelId.isNotBlank() ||
            desiredTalkingState == TalkingState.TALKING
        ) {
            return
        }
        val returnChannelId = pendingOutboundDirectAfterInboundReturnChannelId
        pendingOutboundDirectAfterInboundChannelId = ""
        pendingOutboundDirectAfterInboundReturnChannelId = ""
        Log.i("PTTControlRuntime", "selecting deferred outbound direct channelId=$pendingChannelId after channelId=$channelId")
        runCatching { selectOutboundDirectChannelInternal(pendingChannelId, returnChannelId) }
            .onFailure { Log.w("PTTControlRuntime", "Deferred outbound direct selection failed: ${it.message}") }
    }

    /**
     * Once any deferred selection is done, the listener and idle publisher are prepared again,
     * unless the key is held.
     */
    internal suspend fun restoreOutboundDirectPttAndResumeIdle(channelId: String) {
        restoreOutboundDirectPttIfNeeded(channelId)
        if (desiredTalkingState != TalkingState.TALKING) {
            maybeEnsureIdleListener()
            maybePreparePublisher(selectedChannelState)
        }
    }

    /**
     * Clears only if no newer audio level has arrived. For example, with sequence 42 scheduled and
     * 43 arriving within 1 500 ms, nothing is cleared.
     */
    internal fun scheduleRemotePlayoutActivityClear(sequence: Long) {
        remotePlayoutClearJob?.cancel()
        remotePlayoutClearJob = scope.launch {
            delay(REMOTE_PLAYOUT_ACTIVITY_CLEAR_MS)
            updateTerminalState {
                if (it.audioLevel.sequence == sequence) {
                    it.copy(audioLevel = PTTAudioLevelSnapshot(), remoteAudioSourceType = "")
                } else {
                    it
                }
            }
        }
    }

    internal fun cancelRemotePlayoutActivityClear() {
        remotePlayoutClearJob?.cancel()
        remotePlayoutClearJob = null
    }
}

/**
 * getCompletionExceptionOrNull throws IllegalStateException on an unfinished Deferred. Here it is
 * called only inside onJoin, when the Deferred has finished.
 */
@OptIn(ExperimentalCoroutinesApi::class)
private fun Deferred<*>.completionError(): Throwable? = getCompletionExceptionOrNull()
