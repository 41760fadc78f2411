package com.mellenor.realtimeptt

import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.mellenor.realtimeptt.core.network.CreatePttTelemetryEventRequestDto
import com.mellenor.realtimeptt.core.network.RealtimeApiService
import com.mellenor.realtimeptt.core.network.parseErrorMessage
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class PTTTelemetryReporter(
    private val api: RealtimeApiService,
    private val json: Json,
    private val sessionInfoProvider: () -> TelemetrySessionInfo?,
) {
    /**
     * SupervisorJob keeps one failed send from cancelling the others. Sends run on the IO
     * dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun newAttempt(channelId: String, burstId: String = ""): PttAttemptTrace {
        return PttAttemptTrace(
            attemptId = UUID.randomUUID().toString(),
            channelId = channelId,
            startedElapsedRealtimeMs = SystemClock.elapsedRealtime(),
            burstId = burstId,
        )
    }

    /**
     * Reuses an existing attemptId but starts the clock now, so elapsedMs counts from observation.
     */
    fun observeAttempt(attemptId: String, channelId: String, burstId: String = ""): PttAttemptTrace {
        return PttAttemptTrace(
            attemptId = attemptId,
            channelId = channelId,
            startedElapsedRealtimeMs = SystemClock.elapsedRealtime(),
            burstId = burstId,
        )
    }

    fun emitAsync(
        trace: PttAttemptTrace?,
        role: String,
        eventName: String,
        burstId: String? = null,
        payload: JsonObject? = null,
        elapsedMs: Long? = trace?.let { elapsedSince(it) },
    ) {
        // Events are silently dropped without a trace or an active session.
        if (trace == null) return
        val sessionInfo = sessionInfoProvider() ?: return
        scope.launch {
            runCatching {
                val response = api.createPttTelemetryEvent(
                    CreatePttTelemetryEventRequestDto(
                        attemptId = trace.attemptId,
                        burstId = burstId?.ifBlank { null },
                        channelId = trace.channelId,
                        source = "android_client",
                        role = role,
                        clientInstanceId = sessionInfo.sessionId,
                        deviceLabel = buildDeviceLabel(sessionInfo.deviceName),
                        eventName = eventName,
                        occurredAt = Instant.now().toString(),
                        elapsedMs = elapsedMs,
                        payload = payload,
                    ),
                )
                if (!response.isSuccessful) {
                    // Turns a non-2xx response into an exception, so it is logged by onFailure
                    // like a network error.
                    error(parseErrorMessage(response.errorBody()?.string(), json))
                }
            }.onFailure { error ->
                Log.w("PTTTelemetryReporter", "Failed to send telemetry event $eventName: ${error.message}")
            }
        }
    }

    fun close() {
        // After cancel, coroutines launched by later emitAsync calls never run.
        scope.cancel()
    }

    private fun elapsedSince(trace: PttAttemptTrace): Long {
        // Clamped at zero, so elapsedMs is never negative.
        return (SystemClock.elapsedRealtime() - trace.startedElapsedRealtimeMs).coerceAtLeast(0L)
    }

    /**
     * For example, "Desk" with manufacturer "Maker" and model "M1" gives "Desk · Maker M1". Blank
     * parts are skipped, and all blank gives "".
     */
    private fun buildDeviceLabel(deviceName: String): String {
        val model = listOfNotNull(
            Build.MANUFACTURER?.takeIf { it.isNotBlank() },
            Build.MODEL?.takeIf { it.isNotBlank() },
        ).joinToString(" ")
        return listOfNotNull(
            deviceName.takeIf { it.isNotBlank() },
            model.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
    }
}
