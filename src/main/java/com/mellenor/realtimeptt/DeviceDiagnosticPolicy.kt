/*
 * Decides whether the terminal is busy with work that diagnostics must not disturb, by checking
 * terminal flags and matching status strings against two fixed sets.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState

private val diagnosticCriticalPublisherStatuses = setOf(
    "requesting",
    "connecting",
    "talking",
    "releasing",
)

private val diagnosticCriticalWebsocketStatuses = setOf(
    "connecting",
    "reconnecting",
    "channel_rejoining",
    "network_lost",
)

fun PTTTerminalState.hasDiagnosticBusinessCriticalActivity(
    emergencyActive: Boolean = false,
): Boolean {
    // One signal is enough; a closed floor and any microphone status other than idle both count as
    // critical.
    return emergencyActive ||
        directCallActive ||
        holdActive ||
        publisherStatus in diagnosticCriticalPublisherStatuses ||
        microphoneStatus != "idle" ||
        listenerStatus == "connecting" ||
        websocketStatus in diagnosticCriticalWebsocketStatuses ||
        !floorOpen ||
        audioLevel.active
}
