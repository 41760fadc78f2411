/*
 * Turns WebRTC's callback-based offer and description calls into suspend functions, converts call
 * ICE server summaries into WebRTC ICE servers, and decides when a local offer can be sent. The
 * readiness poll takes the created offer as a fallback, so it runs after the offer exists and
 * usually after it is applied as the local description. On each poll it re-reads the connection's
 * local description and counts candidates by type from the SDP text. It stops when a relay
 * candidate has settled, when gathering completes, or when it times out.
 */
package com.mellenor.realtimeptt

import android.os.SystemClock
import com.mellenor.realtimeptt.feature.calling.CallIceServerSummary
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * This is the pause between polls, so the SDP is re-read roughly 25 times a second.
 */
private const val VOICE_CALL_ICE_POLL_MS = 40L

/**
 * Once this much time has passed, whatever candidates exist are returned, or an exception is
 * thrown if there are none.
 */
private const val VOICE_CALL_ICE_GATHER_TIMEOUT_MS = 8_000L

/**
 * A relay must stay continuously present this long. If it is first seen at 0 ms, the loop returns
 * at the poll near 160 ms, the first one at or past 150 ms.
 */
private const val VOICE_CALL_RELAY_SETTLE_MS = 150L

/**
 * Captures the word after "typ" as a whole token, ignoring case. A line containing "typ relay
 * raddr" yields "relay", while "typo" or a missing "typ" yields no match.
 */
private val ICE_CANDIDATE_TYPE = Regex("""(?:^|\s)typ\s+(host|srflx|prflx|relay)(?:\s|$)""", RegexOption.IGNORE_CASE)

// Polls the local description until a relay candidate has been present long enough,
// gathering completes, or the gather timeout elapses.
internal suspend fun PeerConnection.awaitRouteReadyLocalDescription(
    initialOffer: SessionDescription,
): VoiceCallIceGatherResult {
    // Uses a monotonic clock so changes to wall-clock time cannot shorten or stretch the timeout.
    val startedAt = SystemClock.elapsedRealtime()
    // localDescription can still be null right after the offer is created, so the passed offer is
    // the starting value.
    var current = localDescription ?: initialOffer
    var relayReadySince = 0L

    while (true) {
        val now = SystemClock.elapsedRealtime()
        // Keeps the last non-null description if the connection reports none on this poll.
        current = localDescription ?: current
        val candidateCounts = countIceCandidates(current.description)
        if (candidateCounts.relay > 0) {
            // Only the first poll that sees a relay sets the start of the settle window.
            if (relayReadySince == 0L) relayReadySince = now
            if (now - relayReadySince >= VOICE_CALL_RELAY_SETTLE_MS) {
                return VoiceCallIceGatherResult(
                    reason = "relay_ready",
                    elapsedMs = now - startedAt,
                    description = current,
                    candidateCounts = candidateCounts,
                )
            }
        } else {
            // If relays disappear, the window resets, so the settle time must be unbroken.
            relayReadySince = 0L
        }
        // This check comes after the relay test, so a settled relay wins over completion on the
        // same poll.
        if (iceGatheringState() == PeerConnection.IceGatheringState.COMPLETE) {
            // Completed gathering with zero candidates counts as a failure, not a result.
            if (candidateCounts.total <= 0) {
                throw IllegalStateException("voice call ICE gathering completed without candidates")
            }
            return VoiceCallIceGatherResult(
                reason = "complete",
                elapsedMs = now - startedAt,
                description = current,
                candidateCounts = candidateCounts,
            )
        }
        val elapsed = now - startedAt
        if (elapsed >= VOICE_CALL_ICE_GATHER_TIMEOUT_MS) {
            if (candidateCounts.total <= 0) {
                throw IllegalStateException("voice call ICE gathering timed out without candidates")
            }
            return VoiceCallIceGatherResult(
                reason = "timeout_fallback",
                elapsedMs = elapsed,
                description = current,
                candidateCounts = candidateCounts,
            )
        }
        // delay is cancellable, so cancelling the calling coroutine ends the loop here.
        delay(VOICE_CALL_ICE_POLL_MS)
    }
}

/**
 * Only lines starting with "a=candidate:" are counted, and each one adds to exactly one counter.
 * Two host lines plus one line with no typ token give host=2 and unknown=1.
 */
private fun countIceCandidates(sdp: String): IceCandidateCounts {
    var host = 0
    var srflx = 0
    var prflx = 0
    var relay = 0
    var other = 0
    sdp.lineSequence()
        .filter { it.startsWith("a=candidate:") }
        .forEach { line ->
            when (ICE_CANDIDATE_TYPE.find(line)?.groupValues?.getOrNull(1)?.lowercase()) {
                "host" -> host += 1
                "srflx" -> srflx += 1
                "prflx" -> prflx += 1
                "relay" -> relay += 1
                else -> other += 1
            }
        }
    return IceCandidateCounts(
        host = host,
        srflx = srflx,
        prflx = prflx,
        relay = relay,
        unknown = other,
    )
}

internal suspend fun PeerConnection.createOfferAwait(): SessionDescription {
    // Only the create callbacks resume here, since createOffer reports through them. The error
    // string becomes the IllegalStateException message, and the offer is created with empty
    // MediaConstraints.
    return suspendCancellableCoroutine { continuation ->
        createOffer(
            object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) {
                    continuation.resume(description)
                }

                override fun onCreateFailure(error: String) {
                    continuation.resumeWithException(IllegalStateException(error))
                }

                override fun onSetSuccess() = Unit

                override fun onSetFailure(error: String) = Unit
            },
            MediaConstraints(),
        )
    }
}

internal suspend fun PeerConnection.setLocalDescriptionAwait(description: SessionDescription) {
    // Only the set callbacks resume here, because setLocalDescription reports through onSetSuccess
    // and onSetFailure.
    suspendCancellableCoroutine<Unit> { continuation ->
        setLocalDescription(
            object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) = Unit

                override fun onCreateFailure(error: String) = Unit

                override fun onSetSuccess() {
                    continuation.resume(Unit)
                }

                override fun onSetFailure(error: String) {
                    continuation.resumeWithException(IllegalStateException(error))
                }
            },
            description,
        )
    }
}

internal suspend fun PeerConnection.setRemoteDescriptionAwait(description: SessionDescription) {
    // Mirrors the local version; a rejected remote description surfaces as IllegalStateException
    // carrying WebRTC's error text.
    suspendCancellableCoroutine<Unit> { continuation ->
        setRemoteDescription(
            object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) = Unit

                override fun onCreateFailure(error: String) = Unit

                override fun onSetSuccess() {
                    continuation.resume(Unit)
                }

                override fun onSetFailure(error: String) {
                    continuation.resumeWithException(IllegalStateException(error))
                }
            },
            description,
        )
    }
}

/**
 * Flattens the list so that each URL becomes its own IceServer sharing its summary's credentials;
 * one summary with two URLs yields two entries.
 */
internal fun List<CallIceServerSummary>.toWebRtcIceServers(): List<PeerConnection.IceServer> {
    return buildList {
        for (server in this@toWebRtcIceServers) {
            addAll(
                server.urls.map { url ->
                    PeerConnection.IceServer.builder(url)
                        .apply {
                            // If either value is non-blank, both are passed as they are, so a
                            // username with a blank credential still sets that blank password.
                            if (server.username.isNotBlank() || server.credential.isNotBlank()) {
                                setUsername(server.username)
                                setPassword(server.credential)
                            }
                        }
                        .createIceServer()
                }
            )
        }
    }
}
