/*
 * Holds millisecond timestamps of heartbeat, service start, clean stop and last incident, with
 * that incident's reason.
 */
package com.mellenor.realtimeptt

data class RuntimeSurvivalSnapshot(
    val lastHeartbeatAtMs: Long = 0L,
    val lastServiceStartAtMs: Long = 0L,
    val lastCleanStopAtMs: Long = 0L,
    val lastIncidentAtMs: Long = 0L,
    val lastIncidentReason: String = "",
)
