/*
 * Records diagnostic events into a bounded JSON-lines file under the app's files directory and
 * uploads them in batches of up to 100 when upload is enabled. Upload is enabled by the local
 * setting, by a server control with forceUpload set, or by a local auto-capture lease that
 * markLocalAnomaly starts. Each recording call queues an event in a channel, and one coroutine
 * drains it by appending to the file and trimming. flushAsync reads a batch, posts it and removes
 * the accepted lines. Network work gives way to business-critical activity:
 * setBusinessCriticalActivity cancels running jobs and marks them pending, and
 * scheduleNetworkResume polls until the gate and the retry time allow it, then replays them.
 */
package com.mellenor.realtimeptt

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.mellenor.realtimeptt.core.network.DeviceDiagnosticControlDto
import com.mellenor.realtimeptt.core.network.DeviceDiagnosticEventDto
import com.mellenor.realtimeptt.core.network.DeviceDiagnosticEventsRequestDto
import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.parseErrorMessage
import com.mellenor.realtimeptt.feature.settings.DeviceDiagnosticsSettings
import java.io.File
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class DeviceDiagnosticsRecorder(
    context: Context,
    private val api: RealtimeApiService,
    private val sessionStore: SessionStore,
    private val json: Json
) {
    /**
     * Only the application context is kept; it supplies filesDir for both files below.
     */
    private val appContext = context.applicationContext
    /**
     * With a SupervisorJob, a child coroutine that fails does not cancel the two queue drainers or
     * other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards every read and write of both diagnostics files, so appends, trims, batch reads and
     * removals never interleave.
     */
    private val fileLock = Any()
    private val autoCaptureLock = Any()
    private val activityLock = Any()
    /**
     * flushing and controlRefreshing are each won by compareAndSet, so at most one flush job and
     * one control job run at a time; resumeScheduled does the same for the resume loop.
     */
    private val flushing = AtomicBoolean(false)
    private val controlRefreshing = AtomicBoolean(false)
    private val resumeScheduled = AtomicBoolean(false)
    /**
     * Pending flags record work that was refused or cut short, and the resume loop or a job's
     * finally block replays it.
     */
    private val pendingFlush = AtomicBoolean(false)
    private val pendingControlRefresh = AtomicBoolean(false)
    /**
     * trySend into this channel never fails: once 128 events are waiting for the writer, the
     * oldest waiting event is dropped to make room.
     */
    private val writeQueue = Channel<DeviceDiagnosticEventDto>(
        capacity = MAX_PENDING_WRITES,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Capacity 1 with DROP_OLDEST means only the newest auto-capture state waits for persistence,
     * and states it supersedes are never written.
     */
    private val autoCaptureStateQueue = Channel<DeviceDiagnosticAutoCaptureState>(
        capacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private val diagnosticsFile = File(File(appContext.filesDir, "diagnostics"), "device-diagnostics.jsonl")
    private val localControlFile = File(File(appContext.filesDir, "diagnostics"), "device-diagnostics-control.json")

    // Diagnostics are deliberately cooperative: business traffic owns the process until it goes idle.
    @Volatile private var activityGate = DeviceDiagnosticActivityGateState(false, SystemClock.elapsedRealtime())
    @Volatile private var autoCaptureState = DeviceDiagnosticAutoCaptureState()
    @Volatile private var pendingFlushReason = "scheduled"
    @Volatile private var pendingControlReason = "scheduled"
    @Volatile private var activeControlJob: Job? = null
    @Volatile private var activeFlushJob: Job? = null
    @Volatile private var localEnabled = false
    @Volatile private var forcedControl: DeviceDiagnosticControlDto? = null
    /**
     * This count is touched only inside flush jobs, and the flushing flag keeps those to one at a
     * time.
     */
    private var uploadFailureCount = 0
    /**
     * An elapsed-realtime deadline; flushAsync and the resume loop both refuse to upload before
     * it.
     */
    @Volatile private var uploadRetryNotBeforeElapsedMs = 0L

    /**
     * Two drainers live for the lifetime of the scope: one appends queued events to the file in
     * order, and one writes the latest auto-capture state to disk.
     */
    init {
        scope.launch {
            for (event in writeQueue) {
                appendEvent(event)
            }
        }
        scope.launch {
            for (state in autoCaptureStateQueue) {
                persistLocalAutoUploadState(state)
            }
        }
    }

    /**
     * A failed settings read falls back to default settings. The auto-capture lease is loaded from
     * disk before the check, so a lease still running from an earlier launch also enables upload.
     * The return value reports whether any upload source is active.
     */
    suspend fun reloadSettings(): Boolean {
        val settings = runCatching { sessionStore.readDiagnosticsSettings() }
            .getOrElse { DeviceDiagnosticsSettings() }
        localEnabled = settings.uploadEnabled
        reloadLocalAutoUploadState()
        if (isUploadEnabled()) {
            record(
                "diagnostics.enabled",
                payload = basePayload("source" to "reload_settings")
            )
            flushAsync("reload_settings")
        }
        return isUploadEnabled()
    }

    fun setEnabled(value: Boolean) {
        localEnabled = value
        if (isUploadEnabled()) {
            record(
                "diagnostics.enabled",
                payload = basePayload("source" to "settings")
            )
            flushAsync("settings_enabled")
        }
    }

    /**
     * The reason is stored and the pending flag is set before any check. That way a request
     * blocked by the activity gate, or arriving during a running refresh, is replayed later
     * instead of being lost.
     */
    fun refreshServerControl(reason: String) {
        pendingControlReason = reason.take(96)
        pendingControlRefresh.set(true)
        if (!canUseDiagnosticNetwork()) {
            scheduleNetworkResume()
            return
        }
        // A refresh in flight replays this pending one from its finally block.
        if (!controlRefreshing.compareAndSet(false, true)) return
        // The pending flag is cleared only after winning the flag, so a request that arrives after
        // this point sets it again and is replayed from the finally block.
        pendingControlRefresh.set(false)
        activeControlJob = scope.launch {
            try {
                refreshServerControlInternal(pendingControlReason)
            } catch (e: CancellationException) {
                // Cancellation from setBusinessCriticalActivity marks the refresh pending again,
                // so the resume loop retries it once the gate reopens.
                pendingControlRefresh.set(true)
                throw e
            } finally {
                controlRefreshing.set(false)
                activeControlJob = null
                if (pendingControlRefresh.get()) {
                    scheduleNetworkResume()
                }
            }
        }
    }

    private suspend fun refreshServerControlInternal(reason: String) {
        withContext(Dispatchers.IO) {
            if (!canUseDiagnosticNetwork()) {
                pendingControlRefresh.set(true)
                return@withContext
            }
            val token = sessionStore.currentToken()
            // Without a token the refresh ends quietly and is not marked pending, so nothing
            // retries it until another caller asks.
            if (token.isNullOrBlank()) return@withContext
            val previous = forcedControl
            // Network errors and rejected responses return early and leave forcedControl as it
            // was. Only a successful response can change it.
            val response = try {
                api.getDeviceDiagnosticControl(buildDeviceLabel())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "diagnostic control refresh failed reason=$reason error=${e.message}")
                return@withContext
            }
            if (!response.isSuccessful) {
                Log.w(
                    TAG,
                    "diagnostic control refresh rejected reason=$reason error=${parseErrorMessage(response.errorBody()?.string(), json)}"
                )
                return@withContext
            }

            // A control is kept only when forceUpload is true; any other successful response,
            // including an empty body, clears forcedControl.
            val next = response.body()?.data?.takeIf { it.forceUpload }
            forcedControl = next
            val previousId = previous?.let(::effectiveControlId).orEmpty()
            val nextId = next?.let(::effectiveControlId).orEmpty()
            // An event is recorded only when the control changes. A null previous control or a
            // different effective id records forced_enabled, for example "a" to "b"; the same id
            // records nothing. Moving from a control to none records forced_disabled only while
            // the local setting still enables upload.
            if (next != null && (previous == null || previousId != nextId)) {
                record(
                    "diagnostics.forced_enabled",
                    payload = basePayload(
                        "source" to reason,
                        "control_id" to nextId,
                        "scope_type" to next.scopeType,
                        "trigger_type" to next.triggerType
                    )
                )
                flushAsync("forced_control_enabled")
            } else if (next == null && previous != null && localEnabled) {
                record(
                    "diagnostics.forced_disabled",
                    payload = basePayload(
                        "source" to reason,
                        "control_id" to previousId
                    )
                )
                flushAsync("forced_control_disabled")
            }
        }
    }

    /**
     * Dropped unless some upload source is active; use recordOperational for events that must be
     * buffered while upload is off.
     */
    fun record(
        eventType: String,
        severity: String = "info",
        payload: JsonObject = buildJsonObject {}
    ) {
        recordInternal(
            eventType = eventType,
            severity = severity,
            payload = payload,
            retainWhenDisabled = false
        )
    }

    // Rare lifecycle facts stay bounded in the offline queue until diagnostics are enabled.
    fun recordOperational(
        eventType: String,
        severity: String = "info",
        payload: JsonObject = buildJsonObject {}
    ) {
        recordInternal(
            eventType = eventType,
            severity = severity,
            payload = payload,
            retainWhenDisabled = true
        )
    }

    /**
     * The reason is checked for blankness before trimming, so "  " becomes "client_anomaly". "
     * Audio_Stall " becomes "audio_stall", and the result is cut to 96 characters.
     */
    fun markLocalAnomaly(
        reason: String,
        severity: String = "warn",
        payload: JsonObject = buildJsonObject {}
    ) {
        val normalizedReason = reason
            .ifBlank { "client_anomaly" }
            .trim()
            .lowercase(Locale.ROOT)
            .take(96)
        // Observing and storing the new state happen under one lock, so concurrent anomalies
        // cannot read the same state and overwrite each other's update. A changed state is also
        // queued for persistence.
        val decision = synchronized(autoCaptureLock) {
            DeviceDiagnosticAutoCapturePolicy.observe(
                current = autoCaptureState,
                reason = normalizedReason,
                nowEpochMs = System.currentTimeMillis()
            ).also { decision ->
                if (decision.state != autoCaptureState) {
                    autoCaptureState = decision.state
                    autoCaptureStateQueue.trySend(decision.state)
                }
            }
        }
        // Recording and flushing happen only when the policy reports that this observation started
        // a lease.
        if (!decision.startedLease) return

        // Caller payload keys are put after the marker keys, so a caller key with the same name
        // replaces the marker value.
        val payloadWithMarker = buildJsonObject {
            put("reason", normalizedReason)
            put("auto_upload_until_epoch_ms", decision.state.leaseUntilEpochMs)
            put("auto_upload_cooldown_until_epoch_ms", decision.state.cooldownUntilEpochMs)
            put("trigger_observation_count", DeviceDiagnosticAutoCapturePolicy.REQUIRED_OBSERVATIONS)
            payload.forEach { (key, value) -> put(key, value) }
        }
        recordInternal(
            eventType = "diagnostics.client_auto_enabled",
            severity = severity,
            payload = payloadWithMarker,
            retainWhenDisabled = true
        )
        flushAsync("client_auto_$normalizedReason")
    }

    /**
     * Events are dropped when upload is off and retention was not requested, or when the type is
     * blank. The payload copies the caller's keys first, then adds elapsed time, the upload
     * source, control fields and lease fields, which replace any caller keys with the same names.
     */
    private fun recordInternal(
        eventType: String,
        severity: String,
        payload: JsonObject,
        retainWhenDisabled: Boolean
    ) {
        val uploadEnabled = isUploadEnabled()
        if ((!uploadEnabled && !retainWhenDisabled) || eventType.isBlank()) return
        val elapsedRealtimeMs = SystemClock.elapsedRealtime()
        // The source is chosen in precedence order. An event retained while upload is off is
        // tagged "client_buffered".
        val uploadSource = diagnosticUploadSource(uploadEnabled)
        val event = DeviceDiagnosticEventDto(
            eventType = sanitizeLabel(eventType, 96),
            severity = normalizeSeverity(severity),
            occurredAt = Instant.now().toString(),
            deviceLabel = buildDeviceLabel(),
            appVersionName = "1.0.220",
            appVersionCode = 10220,
            uploadSource = uploadSource,
            payload = buildJsonObject {
                payload.forEach { (key, value) -> put(key, value) }
                put("elapsed_realtime_ms", elapsedRealtimeMs)
                put("diagnostic_upload_source", uploadSource)
                forcedControl?.let(::effectiveControlId)?.takeIf { it.isNotBlank() }
                    ?.let { put("diagnostic_control_id", it) }
                forcedControl?.triggerType?.takeIf { it.isNotBlank() }
                    ?.let { put("diagnostic_control_trigger", it) }
                if (isLocalAutoUploadActive()) {
                    put("local_auto_upload_reason", autoCaptureState.leaseReason)
                    put("local_auto_upload_until_epoch_ms", autoCaptureState.leaseUntilEpochMs)
                }
            }
        )
        writeQueue.trySend(event)
    }

    /**
     * The stored state is passed through the policy's sanitize against the current time and
     * becomes the live state. A result equal to the default state deletes the file; any other
     * result is written back in sanitized form.
     */
    private suspend fun reloadLocalAutoUploadState() {
        withContext(Dispatchers.IO) {
            synchronized(fileLock) {
                val loaded = DeviceDiagnosticAutoCapturePolicy.sanitize(
                    current = readLocalAutoUploadStateLocked(),
                    nowEpochMs = System.currentTimeMillis()
                )
                autoCaptureState = loaded
                if (loaded == DeviceDiagnosticAutoCaptureState()) {
                    localControlFile.delete()
                } else {
                    writeLocalAutoUploadStateLocked(loaded)
                }
            }
        }
    }

    private suspend fun persistLocalAutoUploadState(state: DeviceDiagnosticAutoCaptureState) {
        withContext(Dispatchers.IO) {
            synchronized(fileLock) {
                writeLocalAutoUploadStateLocked(state)
            }
        }
    }

    /**
     * The whole file is rewritten as one JSON object holding every state field, and the parent
     * directory is created first.
     */
    private fun writeLocalAutoUploadStateLocked(state: DeviceDiagnosticAutoCaptureState) {
        localControlFile.parentFile?.mkdirs()
        localControlFile.writeText(
            buildJsonObject {
                put("schema_version", state.schemaVersion)
                put("lease_until_epoch_ms", state.leaseUntilEpochMs)
                put("lease_reason", state.leaseReason)
                put("observation_reason", state.observationReason)
                put("observation_window_started_epoch_ms", state.observationWindowStartedEpochMs)
                put("observation_count", state.observationCount)
                put("cooldown_reason", state.cooldownReason)
                put("cooldown_until_epoch_ms", state.cooldownUntilEpochMs)
            }.toString()
        )
    }

    /**
     * A missing file, or content that fails to parse, gives the default state. Each missing or
     * non-numeric field falls back to 0 or an empty string.
     */
    private fun readLocalAutoUploadStateLocked(): DeviceDiagnosticAutoCaptureState {
        if (!localControlFile.exists()) return DeviceDiagnosticAutoCaptureState()
        return runCatching {
            val root = json.parseToJsonElement(localControlFile.readText()).jsonObject
            DeviceDiagnosticAutoCaptureState(
                schemaVersion = root["schema_version"]?.jsonPrimitive?.longOrNull?.toInt() ?: 0,
                leaseUntilEpochMs = root["lease_until_epoch_ms"]?.jsonPrimitive?.longOrNull ?: 0L,
                leaseReason = root["lease_reason"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                observationReason = root["observation_reason"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                observationWindowStartedEpochMs = root["observation_window_started_epoch_ms"]
                    ?.jsonPrimitive
                    ?.longOrNull ?: 0L,
                observationCount = root["observation_count"]?.jsonPrimitive?.longOrNull?.toInt() ?: 0,
                cooldownReason = root["cooldown_reason"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                cooldownUntilEpochMs = root["cooldown_until_epoch_ms"]?.jsonPrimitive?.longOrNull ?: 0L
            )
        }.getOrDefault(DeviceDiagnosticAutoCaptureState())
    }

    /**
     * When no upload source is active, the pending flag is cleared, so the resume loop drops the
     * request instead of retrying it.
     */
    fun flushAsync(reason: String) {
        if (!isUploadEnabled()) {
            pendingFlush.set(false)
            return
        }
        pendingFlushReason = reason.take(96)
        pendingFlush.set(true)
        // A flush is refused while business traffic holds the network, before the retry time, or
        // while another flush runs. It stays pending for the resume loop, or for the running
        // flush, which replays it from its finally block.
        if (
            !canUseDiagnosticNetwork() ||
            SystemClock.elapsedRealtime() < uploadRetryNotBeforeElapsedMs
        ) {
            scheduleNetworkResume()
            return
        }
        // Losing this flag leaves pendingFlush set, so the running job's finally block replays the
        // request.
        if (!flushing.compareAndSet(false, true)) return
        pendingFlush.set(false)
        activeFlushJob = scope.launch {
            try {
                // With 250 queued events, ACCEPTED uploads the first 100 and sets the retry time
                // 15 s ahead. The resume loop then sleeps 15 000 ms before sending the next batch.
                when (flush(reason)) {
                    DiagnosticFlushResult.ACCEPTED -> {
                        uploadFailureCount = 0
                        uploadRetryNotBeforeElapsedMs = 0L
                        // Events still remain after the accepted batch; send them after the minimum spacing.
                        if (hasPendingFileEvents()) {
                            pendingFlush.set(true)
                            uploadRetryNotBeforeElapsedMs =
                                SystemClock.elapsedRealtime() + MIN_UPLOAD_SPACING_MS
                        }
                    }
                    // NO_DATA also covers a missing or blank token. Backoff is reset, and any file
                    // events stay on disk for a later flush.
                    DiagnosticFlushResult.NO_DATA -> {
                        uploadFailureCount = 0
                        uploadRetryNotBeforeElapsedMs = 0L
                    }
                    // DEFERRED means the gate closed before the upload began. The flush is marked
                    // pending without backoff.
                    DiagnosticFlushResult.DEFERRED -> pendingFlush.set(true)
                    DiagnosticFlushResult.FAILED -> {
                        pendingFlush.set(true)
                        noteUploadFailure()
                    }
                }
            } catch (e: CancellationException) {
                pendingFlush.set(true)
                throw e
            } finally {
                flushing.set(false)
                activeFlushJob = null
                // The flushing flag is released before this check, so the replayed flushAsync can
                // win it again.
                if (pendingFlush.get()) {
                    scheduleNetworkResume()
                }
            }
        }
    }

    /**
     * When activity becomes active, running jobs are marked pending before they are cancelled, so
     * the work they lose is replayed. The resume call runs in both cases and returns at once if
     * nothing is pending.
     */
    fun setBusinessCriticalActivity(active: Boolean) {
        synchronized(activityLock) {
            activityGate = DeviceDiagnosticSchedulingPolicy.updateActivity(
                current = activityGate,
                businessCritical = active,
                nowElapsedMs = SystemClock.elapsedRealtime()
            )
        }
        if (active) {
            if (controlRefreshing.get()) pendingControlRefresh.set(true)
            if (flushing.get()) pendingFlush.set(true)
            activeControlJob?.cancel(
                CancellationException("business activity preempted diagnostics control")
            )
            activeFlushJob?.cancel(
                CancellationException("business activity preempted diagnostics upload")
            )
        }
        scheduleNetworkResume()
    }

    /**
     * Reads the gate under the same lock that setBusinessCriticalActivity uses for updates, so it
     * never sees a half-applied change.
     */
    private fun canUseDiagnosticNetwork(): Boolean = synchronized(activityLock) {
        DeviceDiagnosticSchedulingPolicy.canUseNetwork(
            state = activityGate,
            nowElapsedMs = SystemClock.elapsedRealtime()
        )
    }

    /**
     * Returns at once when nothing is pending or a loop already runs, so at most one polling loop
     * exists.
     */
    private fun scheduleNetworkResume() {
        if ((!pendingFlush.get() && !pendingControlRefresh.get()) ||
            !resumeScheduled.compareAndSet(false, true)
        ) {
            return
        }
        scope.launch {
            try {
                while (true) {
                    val nowElapsedMs = SystemClock.elapsedRealtime()
                    val retryDelayMs = (uploadRetryNotBeforeElapsedMs - nowElapsedMs)
                        .coerceAtLeast(0L)
                    if (canUseDiagnosticNetwork() && retryDelayMs == 0L) break
                    // The sleep is the time left until the retry deadline, held between 1 s and 30
                    // s. A 45 s wait sleeps 30 s; a 200 ms wait sleeps 1 s. When there is no
                    // deadline and the gate is closed, the loop sleeps 1 s.
                    val delayMs = maxOf(
                        MIN_NETWORK_RECHECK_MS,
                        minOf(
                            MAX_NETWORK_RECHECK_MS,
                            retryDelayMs.takeIf { it > 0L } ?: MIN_NETWORK_RECHECK_MS
                        )
                    )
                    delay(delayMs)
                }
            } finally {
                // The flag is released before the replay, so a replay that is refused again can
                // start a new loop.
                resumeScheduled.set(false)
            }
            // The control refresh is replayed before the flush, so a changed forced control can
            // enable or disable upload before the flush checks it.
            if (pendingControlRefresh.get()) refreshServerControl(pendingControlReason)
            if (pendingFlush.get()) flushAsync(pendingFlushReason)
        }
    }

    /**
     * Each event becomes one JSON line, and the size limit is enforced after every append.
     */
    private suspend fun appendEvent(event: DeviceDiagnosticEventDto) {
        withContext(Dispatchers.IO) {
            synchronized(fileLock) {
                diagnosticsFile.parentFile?.mkdirs()
                diagnosticsFile.appendText(
                    json.encodeToString(DeviceDiagnosticEventDto.serializer(), event) + "\n"
                )
                trimIfNeededLocked()
            }
        }
    }

    /**
     * Cancellation is rethrown so the job's handler can mark the flush pending. Any other thrown
     * error or a non-success response returns FAILED, which starts backoff.
     */
    private suspend fun flush(reason: String): DiagnosticFlushResult {
        return withContext(Dispatchers.IO) {
            if (!canUseDiagnosticNetwork()) return@withContext DiagnosticFlushResult.DEFERRED
            val token = sessionStore.currentToken() ?: return@withContext DiagnosticFlushResult.NO_DATA
            if (token.isBlank()) return@withContext DiagnosticFlushResult.NO_DATA
            val (batchLines, events) = readBatch()
            if (events.isEmpty()) return@withContext DiagnosticFlushResult.NO_DATA

            val response = try {
                api.createDeviceDiagnosticEvents(DeviceDiagnosticEventsRequestDto(events))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.w(TAG, "diagnostic upload failed reason=$reason error=${e.message}")
                return@withContext DiagnosticFlushResult.FAILED
            }
            if (!response.isSuccessful) {
                Log.w(
                    TAG,
                    "diagnostic upload rejected reason=$reason error=${parseErrorMessage(response.errorBody()?.string(), json)}"
                )
                return@withContext DiagnosticFlushResult.FAILED
            }
            // Lines are removed only after the server accepts the batch. A failed upload leaves
            // the file untouched for the next attempt.
            removeUploaded(batchLines)
            Log.i(TAG, "diagnostic upload accepted reason=$reason count=${events.size}")
            DiagnosticFlushResult.ACCEPTED
        }
    }

    /**
     * The delay doubles from 60 s with each failure: 60, 120, 240, 480, 960 s. The sixth failure
     * gives 60 000 shl 5 = 1 920 000 ms, which the cap cuts to 1 800 000 ms. The count stops at 6,
     * so the exponent never passes 5.
     */
    private fun noteUploadFailure() {
        uploadFailureCount = (uploadFailureCount + 1).coerceAtMost(MAX_UPLOAD_FAILURE_EXPONENT + 1)
        val exponent = (uploadFailureCount - 1).coerceIn(0, MAX_UPLOAD_FAILURE_EXPONENT)
        val backoffMs = UPLOAD_RETRY_MIN_MS
            .shl(exponent)
            .coerceAtMost(UPLOAD_RETRY_MAX_MS)
        uploadRetryNotBeforeElapsedMs = SystemClock.elapsedRealtime() + backoffMs
    }

    private fun hasPendingFileEvents(): Boolean = synchronized(fileLock) {
        diagnosticsFile.exists() && diagnosticsFile.length() > 0
    }

    /** The file's lines up to the 100th non-blank one, and the events they hold. */
    private fun readBatch(): Pair<List<String>, List<DeviceDiagnosticEventDto>> {
        return synchronized(fileLock) {
            // Reads up to 100 non-blank lines. Lines that fail to decode are skipped rather than
            // failing the batch, and go with it once it is accepted.
            if (!diagnosticsFile.exists()) return Pair(emptyList(), emptyList())
            val lines = diagnosticsFile.readLines()
            // This is the index of the 100th non-blank line. Blank lines before it stay in the
            // batch so removal matches file positions. With fewer than 100 non-blank lines, the
            // whole file is the batch.
            val lastIndex = lines.indices.filter { lines[it].isNotBlank() }.getOrNull(MAX_UPLOAD_BATCH - 1)
            val batchLines = if (lastIndex == null) lines else lines.take(lastIndex + 1)
            batchLines to batchLines
                .asSequence()
                .filter { it.isNotBlank() }
                .mapNotNull {
                    runCatching {
                        json.decodeFromString(DeviceDiagnosticEventDto.serializer(), it)
                    }.getOrNull()
                }
                .toList()
        }
    }

    private fun removeUploaded(batchLines: List<String>) {
        synchronized(fileLock) {
            if (!diagnosticsFile.exists() || batchLines.isEmpty()) return
            // A trim since the read may have dropped the batch's oldest lines: only the rest of the
            // batch, still at the head of the file, is dropped. At most MAX_LOCAL_LINES are then
            // kept, so lines appended between the read and this removal stay bounded too.
            val lines = diagnosticsFile.readLines()
            // Finds the largest k where the file's first k lines equal the batch's last k lines; k
            // = 0 always matches. If a trim dropped the batch's first 30 of 100 lines, k is 70.
            val count = (batchLines.size downTo 0).first { lines.take(it) == batchLines.takeLast(it) }
            val remaining = lines.drop(count).takeLast(MAX_LOCAL_LINES)
            if (remaining.isEmpty()) {
                diagnosticsFile.delete()
            } else {
                diagnosticsFile.writeText(remaining.joinToString(separator = "\n", postfix = "\n"))
            }
        }
    }

    /**
     * Runs only when the file exceeds 524 288 bytes, then keeps its last 500 lines.
     */
    private fun trimIfNeededLocked() {
        if (!diagnosticsFile.exists() || diagnosticsFile.length() <= MAX_LOCAL_BYTES) return
        val remaining = diagnosticsFile.readLines().takeLast(MAX_LOCAL_LINES)
        diagnosticsFile.writeText(remaining.joinToString(separator = "\n", postfix = "\n"))
    }

    /**
     * Device fields come first, and a pair with the same key replaces them.
     */
    private fun basePayload(vararg pairs: Pair<String, String>): JsonObject {
        return buildJsonObject {
            put("manufacturer", Build.MANUFACTURER ?: "")
            put("model", Build.MODEL ?: "")
            put("sdk_int", Build.VERSION.SDK_INT)
            pairs.forEach { (key, value) -> put(key, value) }
        }
    }

    /**
     * A device name N with manufacturer V and model M gives "N · V M". Blank parts are left out,
     * and if all are blank the label is "Android".
     */
    private fun buildDeviceLabel(): String {
        val vendorAndModel = listOfNotNull(
            Build.MANUFACTURER?.takeIf { it.isNotBlank() },
            Build.MODEL?.takeIf { it.isNotBlank() }
        ).joinToString(" ")
        val displayName = sessionStore.currentDeviceName()
        return listOfNotNull(
            displayName.takeIf { it.isNotBlank() },
            vendorAndModel.takeIf { it.isNotBlank() }
        ).joinToString(" · ").ifBlank { "Android" }
    }

    /**
     * Each character outside a-z, 0-9, '.', '_' and '-' becomes '_', so "Audio Stall!" becomes
     * "audio_stall_". The result is cut to the limit, and an empty result becomes "unknown".
     */
    private fun sanitizeLabel(value: String, limit: Int): String {
        return value.trim().lowercase(Locale.ROOT)
            .map { char -> if (char in 'a'..'z' || char in '0'..'9' || char == '.' || char == '_' || char == '-') char else '_' }
            .joinToString("")
            .take(limit)
            .ifBlank { "unknown" }
    }

    /**
     * " WARN " becomes "warn"; any value other than warn or error, such as "debug", becomes
     * "info".
     */
    private fun normalizeSeverity(value: String): String {
        return when (value.lowercase(Locale.ROOT).trim()) {
            "warn", "error" -> value.lowercase(Locale.ROOT).trim()
            else -> "info"
        }
    }

    private fun isUploadEnabled(): Boolean = localEnabled ||
        forcedControl?.forceUpload == true ||
        isLocalAutoUploadActive()

    /**
     * The lease is judged by wall-clock time, so a lease end of 0 is never active.
     */
    private fun isLocalAutoUploadActive(): Boolean = autoCaptureState.leaseUntilEpochMs > System.currentTimeMillis()

    /**
     * A server-forced control takes precedence over an auto lease, which takes precedence over the
     * local setting.
     */
    private fun diagnosticUploadSource(uploadEnabled: Boolean): String = when {
        forcedControl?.forceUpload == true -> "server_forced"
        isLocalAutoUploadActive() -> "client_auto_escalated"
        uploadEnabled -> "client_enabled"
        else -> "client_buffered"
    }

    /**
     * Prefers controlId when it is non-blank and otherwise uses diagnosticControlId, which may
     * itself be null.
     */
    private fun effectiveControlId(control: DeviceDiagnosticControlDto): String? {
        return control.controlId.takeIf { !it.isNullOrBlank() } ?: control.diagnosticControlId
    }

    companion object {
        private const val TAG = "DeviceDiagnostics"
        /**
         * Upload does not enforce these limits; the size trim does, keeping the 500 newest lines
         * once the file passes 512 KiB.
         */
        private const val MAX_LOCAL_LINES = 500
        private const val MAX_LOCAL_BYTES = 524_288L

        private const val MAX_PENDING_WRITES = 128
        private const val MAX_UPLOAD_BATCH = 100
        /**
         * These bound each sleep of the resume loop between 1 s and 30 s.
         */
        private const val MIN_NETWORK_RECHECK_MS = 1_000L
        private const val MAX_NETWORK_RECHECK_MS = 30_000L

        // Keep automatic diagnostic volume bounded even under a server or client loop:
        // accepted pass-through batches are spaced and failures back off exponentially.
        private const val MIN_UPLOAD_SPACING_MS = 15_000L
        /**
         * The failure backoff starts at this value and doubles up to the 30-minute cap.
         */
        private const val UPLOAD_RETRY_MIN_MS = 60_000L
        private const val UPLOAD_RETRY_MAX_MS = 30 * 60_000L
        private const val MAX_UPLOAD_FAILURE_EXPONENT = 5
    }
}
