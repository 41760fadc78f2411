/*
 * Holds one immutable snapshot of a push-to-talk terminal: the selected channel, connection and
 * media status, floor ownership, active sessions, audio level and direct-call details. Every field
 * has a default, so the no-argument instance starts not joined, with the network available, the
 * websocket "disconnected", the listener, publisher and microphone "idle", the floor open and
 * every count and revision at zero.
 */
package com.mellenor.realtimeptt.feature.ptt

/**
 * As a data class it gets copy(), so a change is made by copying with the named fields replaced.
 * Its equals() compares every field, so two snapshots that differ only in a revision counter are
 * unequal.
 */
data class PTTTerminalState(
    val selectedChannelId: String = "",
    val selectedChannelName: String = "",
    val selectedChannelMode: String = "",
    val joined: Boolean = false,
    val assignedMemberCount: Int = 0,
    val deviceNetworkAvailable: Boolean = true,
    val websocketStatus: String = "disconnected",
    val listenerStatus: String = "idle",
    val publisherStatus: String = "idle",
    val microphoneStatus: String = "idle",
    val holdActive: Boolean = false,
    val talkReady: Boolean = false,
    val floorOpen: Boolean = true,
    val floorOwnerSessionId: String = "",
    val floorOwnerHandle: String = "",
    val floorOwnerLoginCode: String = "",
    val floorOwnerDisplayName: String = "",
    val activeParticipantCount: Int = 0,
    val activeSessions: List<PTTActiveSessionSummary> = emptyList(),
    val mediaNotice: String = "",
    val audioRouteSummary: String = "",
    val audioLevel: PTTAudioLevelSnapshot = PTTAudioLevelSnapshot(),
    val remoteAudioSourceType: String = "",
    val listenerStatsSummary: String = "",
    val publisherStatsSummary: String = "",
    val connectionRevision: Long = 0,
    val connectionEvent: String = "",
    val connectionGeneration: Long = 0,
    val connectionRecoveryElapsedMs: Long = 0,
    val managementRevision: Long = 0,
    val managementEvent: String = "",
    val directCallRevision: Long = 0,
    val directCallActive: Boolean = false,
    val directCallChannelId: String = "",
    val directCallConversationId: String = "",
    val directCallCallerName: String = "",
    val pttContextMode: String = ""
)
