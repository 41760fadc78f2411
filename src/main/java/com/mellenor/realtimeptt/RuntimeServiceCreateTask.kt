/*
 * Performs the runtime service startup work in a fixed order: reload diagnostics settings, refresh
 * server control, record a service.created event with the service's preparation flag and
 * foreground mode, and run the runtime guard check. It then reads each stored settings group.
 */
package com.mellenor.realtimeptt

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Runs the diagnostics and settings reads done when the runtime service is created.
 * Failures while reading the stored settings are ignored.
 */
class RuntimeServiceCreateTask(
    private val graph: AndroidAppGraph,
    private val service: PTTRuntimeService
) {
    suspend fun run() {
        graph.deviceDiagnostics.reloadSettings()
        graph.deviceDiagnostics.refreshServerControl("runtime_service_create")
        graph.deviceDiagnostics.recordOperational(
            eventType = "service.created",
            payload = buildJsonObject {
                put("runtime_prepared", service.runtimePrepared)
                put("foreground_mode", service.foregroundMode.name)
            }
        )
        service.recordRuntimeGuardServiceCheck(graph)
        // Each read is wrapped on its own, so one failing read does not skip the later ones; the
        // results are discarded.
        runCatching { graph.sessionStore.readLocaleMode() }
        runCatching { graph.sessionStore.readAudioCueSettings() }
        runCatching { graph.sessionStore.readAudioCalibrationSettings() }
        runCatching { graph.sessionStore.readScreenWakeSettings() }
        runCatching { graph.sessionStore.readEmergencySosSettings() }
        runCatching { graph.sessionStore.readLocationTrackingSettings() }
    }
}
