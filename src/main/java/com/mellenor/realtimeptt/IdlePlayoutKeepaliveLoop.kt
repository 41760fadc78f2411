/*
 * Keeps an idle playout track fed with comfort noise. startIdlePlayoutKeepaliveLocked starts one
 * such coroutine per playout session; each pass sleeps intervalMs, takes playoutMutex and writes
 * the prepared frame with a non-blocking write unless real playout happened recently. The mutex
 * orders its writes with processAudioFrame's blocking writes and with releasePlayoutLocked. The
 * identity check against playoutSession ends the loop once its session is replaced or released,
 * and any write exception or negative result ends it for good.
 */
package com.mellenor.realtimeptt

import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock

internal suspend fun ExplicitNativePTTMediaRuntime.idlePlayoutKeepaliveLoop(
        keepalive: IdlePlayoutKeepaliveProfile,
        session: PlayoutSession,
        keepaliveFrame: ByteArray,
    ) {
        var writes = 0L
        while (currentCoroutineContext().isActive) {
            // The delay comes first, so the first keepalive write can happen no sooner than one
            // interval after the track starts.
            delay(keepalive.intervalMs)
            val shouldContinue =
                playoutMutex.withLock {
                    if (playoutSession !== session) {
                        return@withLock false
                    }
                    if (session.audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) {
                        return@withLock false
                    }
                    // With a 500 ms interval, a last real write 800 ms ago skips this pass, while
                    // one 1,200 ms ago writes a frame; a timestamp of 0 means nothing was played
                    // yet, so frames are written from the first pass.
                    val idleMs =
                        SystemClock.elapsedRealtime() -
                            session.lastRealPlayoutWriteAtMs
                    // Skip the keepalive while real audio was written within the last two intervals.
                    if (
                        session.lastRealPlayoutWriteAtMs > 0L &&
                        idleMs < keepalive.intervalMs * 2
                    ) {
                        return@withLock true
                    }
                    // Counts write attempts, including one that then fails.
                    writes += 1
                    val written =
                        runCatching {
                            AndroidAudioCompat.writeNonBlocking(
                                track = session.audioTrack,
                                buffer = keepaliveFrame,
                                offset = 0,
                                size = keepaliveFrame.size,
                            )
                        }
                            .onFailure { error ->
                                Log.w(
                                    "ExplicitNativePTTMedia",
                                    "idle playout keepalive write failed: ${error.message}",
                                )
                                // Leaves the withLock block with false, which ends the loop below.
                                return@withLock false
                            }
                            .getOrThrow()
                    if (written < 0) {
                        Log.w("ExplicitNativePTTMedia", "idle playout keepalive write failed code=$written")
                        return@withLock false
                    }
                    // Logs the first three writes and then every logEveryFrames-th one.
                    if (
                        writes <= 3 ||
                            writes % keepalive.logEveryFrames == 0L
                    ) {
                        Log.i(
                            "ExplicitNativePTTMedia",
                            "idle playout keepalive frame=$writes " +
                                "written=$written " +
                                "profile=${deviceCapabilityProfile.id}",
                        )
                    }
                    true
                }
            if (!shouldContinue) {
                return
            }
        }
    }
