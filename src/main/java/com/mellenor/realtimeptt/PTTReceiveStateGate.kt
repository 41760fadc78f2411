/*
 * Decides whether the terminal is hearing another user, either through a remote floor owner or
 * through blocking remote playout. Neither counts while hold is active or while the local
 * publisher is in a requesting, connecting, talking or releasing state. The constants give a
 * reason code and a user notice for that case.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.ptt.PTTTerminalState

const val RECEIVING_REMOTE_TALK_BLOCK_REASON = "receiving_remote_talk"
const val RECEIVING_REMOTE_TALK_NOTICE = "Another user is talking. Wait until the channel is idle."
private val localPublisherStates = setOf("requesting", "connecting", "talking", "releasing")
private val nonBlockingRemoteAudioSourceTypes = setOf("sip_full_duplex_bridge")

fun PTTTerminalState.isReceivingRemoteTalk(): Boolean =
    hasRemoteFloorOwner() || hasBlockingRemotePlayoutActivity()

/**
 * A remote owner needs a closed floor and a non-blank owner session that no isCurrentDevice
 * session holds.
 */
fun PTTTerminalState.hasRemoteFloorOwner(): Boolean =
    floorOpen.not() &&
        floorOwnerSessionId.isNotBlank() &&
        isFloorOwnedByCurrentDevice().not() &&
        holdActive.not() &&
        localPublisherStates.contains(publisherStatus).not()

fun PTTTerminalState.isFloorOwnedByCurrentDevice(): Boolean =
    floorOwnerSessionId.isNotBlank() &&
        activeSessions.any { it.isCurrentDevice && it.sessionId == floorOwnerSessionId }

fun PTTTerminalState.hasRemotePlayoutActivity(): Boolean =
    audioLevel.active &&
        audioLevel.direction == "playout" &&
        holdActive.not() &&
        localPublisherStates.contains(publisherStatus).not()

/**
 * Playout from a sip_full_duplex_bridge source never blocks.
 */
fun PTTTerminalState.hasBlockingRemotePlayoutActivity(): Boolean =
    hasRemotePlayoutActivity() &&
        nonBlockingRemoteAudioSourceTypes.contains(remoteAudioSourceType).not()
