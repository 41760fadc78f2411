/*
 * Reads each packet from the session's downlink in order, resetting the decoder at every stream
 * boundary and playing audio packets. Failures are reported only while this session is still the
 * active one.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.AndroidAiRealtimeRuntime.ActiveAiRealtimeSession
import java.util.concurrent.CancellationException

internal suspend fun AndroidAiRealtimeRuntime.downlinkWorker(
    session: ActiveAiRealtimeSession,
) {
    try {
        for (downlinkPacket in session.downlinkPackets) {
            when (downlinkPacket) {
                is OggOpusPacket.StreamReset -> {
                    // Clears decoder state so the next stream's audio is not decoded against the
                    // previous stream.
                    session.decoder.reset()
                    // Counts the stream boundaries this session has seen.
                    session.downlinkStreamCount += 1
                }
                is OggOpusPacket.Audio -> playDownlinkPacket(session, downlinkPacket.payload)
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine ends normally instead of being reported as a
        // playback failure.
        throw error
    } catch (error: Throwable) {
        // A failure from a session that has already been replaced is dropped silently, as in the
        // capture loop.
        if (synchronized(lock) { activeSession === session }) {
            publishError(
                throwable = error,
                fallbackCode = "ai.downlink_playback_failed",
            )
        }
    }
}
