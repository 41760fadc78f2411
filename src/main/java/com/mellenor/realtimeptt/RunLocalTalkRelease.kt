/*
 * Runs the release half of a local push-to-talk press as a suspending extension on
 * PTTControlRuntime. It passes through fixed timing waits first, then re-checks under onControl at
 * each stage that this press is still current, returning early when a newer one replaced it. With
 * native media it parks the publisher and moves UI state according to the release plan before any
 * floor command. Only a plan that owns the floor sends releasePttFloor, with failures split into
 * auth expiry and handleReleaseError. A finally block clears this coroutine's transition and can
 * restore TALKING when the user wants to talk again.
 */
package com.mellenor.realtimeptt

import android.util.Log
import com.mellenor.realtimeptt.core.network.PttCommandResponseDto
import com.mellenor.realtimeptt.feature.auth.AuthSessionState
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import java.util.concurrent.CancellationException

internal suspend fun PTTControlRuntime.runLocalTalkRelease(
    deferReleaseForLatch: Boolean,
    channelId: String,
    attempt: PttAttemptTrace?,
    releaseRequestedAtElapsedMs: Long,
    session: AuthSessionState,
) {
    // The current coroutine's Job identifies this release transition; it is compared with
    // activePressId, activeDockingPressId and talkingTransitionJob to tell whether a newer press
    // took over. It is null when the context has no Job.
    val currentTransition = currentCoroutineContext()[Job]
    try {
        if (deferReleaseForLatch) {
            // A latched talk waits for the publisher release grace period before the release proceeds.
            waitForPublisherReleaseGrace(channelId, attempt)
        }
        // The waits run in this order before any state check, and the last two also receive the
        // time the release was requested.
        waitForMinimumLocalTalkBurst(channelId, attempt, currentTransition)
        waitForShortBurstReleaseHang(
            channelId = channelId,
            attempt = attempt,
            currentTransition = currentTransition,
            releaseRequestedAtElapsedMs = releaseRequestedAtElapsedMs,
        )
        waitForPublisherPostReleaseTail(
            channelId = channelId,
            attempt = attempt,
            currentTransition = currentTransition,
            releaseRequestedAtElapsedMs = releaseRequestedAtElapsedMs,
        )

        // Checked after the waits because a new press or a state change can happen while
        // suspended; release goes on only while still TALKING on the same channel with this
        // transition as the active press.
        val releaseStillCurrent = onControl {
            pttState.value == PttState.TALKING &&
                activeChannelId == channelId &&
                activePressId == currentTransition
        }
        if (!releaseStillCurrent) {
            Log.i(
                "PTTControlRuntime",
                "local talk release superseded before floor release channelId=$channelId " +
                    "attemptId=${attempt?.attemptId.orEmpty()} desiredTalking=$desiredTalkingState",
            )
            telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.release_superseded_before_floor")
            return
        }

        // With native media, park the publisher before the floor command and move the UI state
        // according to the release plan.
        val releasePlan = onControl {
            beginLocalTalkRelease(channelId = channelId, session = session)
        }
        if (nativeMediaEnabled) {
            // Comparing with true turns a null mediaRuntime or a false result into false, so the
            // flag is true only when a runtime exists and reports the publisher parked.
            val localPipelineParkedBeforeFloorCommand = mediaRuntime?.suspendPublisherForReleaseIfCurrent(
                channelId = channelId,
                attempt = attempt,
                reason = "",
                updateNotice = false,
            ) == true
            // STANDBY needs standby reuse, no floor ownership and a parked pipeline; when reuse is
            // set but the floor is owned or parking failed, UI state is left unchanged here.
            if (releasePlan.reuseActivePublisherStandby && !releasePlan.ownsFloor && localPipelineParkedBeforeFloorCommand) {
                onControl {
                    setPttState(
                        state = PttState.STANDBY,
                        activeChannelId = activeChannelId ?: channelId,
                        talkHint = "",
                        resetOnIdle = false,
                        skipTelemetryEmit = true,
                    )
                }
            } else if (!releasePlan.reuseActivePublisherStandby) {
                // Without standby reuse the UI drops straight to READY with no active channel.
                onControl {
                    setPttState(
                        state = PttState.READY,
                        activeChannelId = null,
                        talkHint = "",
                        resetOnIdle = true,
                    )
                }
            }
        }
        val releaseCommandStillCurrent = onControl {
            // Looser than the earlier check: it passes with no Job, with a matching press or with
            // no active press, and fails only when a different press is active.
            currentTransition == null || activePressId == currentTransition || activePressId == null
        }
        if (!releaseCommandStillCurrent) {
            Log.i(
                "PTTControlRuntime",
                "local talk release superseded before release command channelId=$channelId " +
                    "attemptId=${attempt?.attemptId.orEmpty()} desiredTalking=$desiredTalkingState",
            )
            telemetryReporter.emitAsync(attempt, "publisher", "client.publisher.release_superseded_before_command")
            return
        }
        // Without floor ownership no server command is sent; the transition is cleared and the
        // floor snapshot reapplied instead.
        if (!releasePlan.ownsFloor) {
            onControl {
                talkingTransitionJob = null
                applyFloorSnapshotLocked()
            }
            return
        }
        val response: PttCommandResponseDto = try {
            releasePttFloor(channelId)
        } catch (error: Throwable) {
            // Cancellation is rethrown so it propagates; the finally block still runs.
            if (error is CancellationException) {
                throw error
            }
            // Auth expiry ends the release here without calling handleReleaseError.
            if (isAuthExpiredError(error)) {
                onControl {
                    expireReleaseAuth(error)
                }
                return
            }
            // When the floor is owned the publisher was not parked above, because the STANDBY
            // branch needs the floor not to be owned, so it is parked here after the failure.
            if (nativeMediaEnabled && releasePlan.reuseActivePublisherStandby && releasePlan.ownsFloor) {
                val localPipelineParkedAfterFailure = mediaRuntime?.suspendPublisherForReleaseIfCurrent(
                    channelId = channelId,
                    attempt = attempt,
                    reason = "",
                    updateNotice = false,
                ) == true
                if (localPipelineParkedAfterFailure) {
                    onControl {
                        // STANDBY is set only if this transition still holds talkingTransitionJob,
                        // so a newer transition's state is not overwritten.
                        if (talkingTransitionJob === currentTransition) {
                            setPttState(
                                state = PttState.STANDBY,
                                activeChannelId = channelId,
                                talkHint = "",
                                resetOnIdle = false,
                            )
                        }
                    }
                }
            }
            onControl {
                handleReleaseError(
                    channelId = channelId,
                    error = error,
                    attempt = attempt,
                    session = session,
                )
            }
            return
        }
        // The response applies when no transition is pending, this one still holds it, or the user
        // no longer wants TALKING; otherwise finishSupersededLocalTalkRelease handles it.
        val shouldApplyReleaseResponse = onControl {
            talkingTransitionJob == null ||
                talkingTransitionJob === currentTransition ||
                desiredTalkingState != TalkingState.TALKING
        }
        if (!shouldApplyReleaseResponse) {
            onControl {
                finishSupersededLocalTalkRelease(channelId, session, attempt, response)
            }
            return
        }
        // Same parking as on failure, but a successful release sets STANDBY with the "hang" hint.
        if (nativeMediaEnabled && releasePlan.reuseActivePublisherStandby && releasePlan.ownsFloor) {
            val localPipelineParkedAfterRelease = mediaRuntime?.suspendPublisherForReleaseIfCurrent(
                channelId = channelId,
                attempt = attempt,
                reason = "",
                updateNotice = false,
            ) == true
            if (localPipelineParkedAfterRelease) {
                onControl {
                    if (talkingTransitionJob === currentTransition) {
                        setPttState(
                            state = PttState.STANDBY,
                            activeChannelId = channelId,
                            talkHint = "hang",
                            resetOnIdle = false,
                        )
                    }
                }
            }
        }
        onControl {
            applyFloorReleased(response, attempt, channelId)
        }
    } finally {
        onControl {
            // Only the coroutine whose Job is still in talkingTransitionJob clears it, leaving a
            // newer transition untouched.
            if (talkingTransitionJob === currentTransition) {
                talkingTransitionJob = null
                // When the user asked to talk again during the release, TALKING is restored either
                // because the key is held with native media and a matching press, or because the
                // transport is not streaming.
                if (desiredTalkingState == TalkingState.TALKING) {
                    if (
                        pressButtonDown &&
                        nativeMediaEnabled &&
                        (activeDockingPressId == currentTransition || activePressId == currentTransition) &&
                        mediaRuntime != null
                    ) {
                        // While the user still holds the key, don't go back to STANDBY before the connection completes.
                        setPttState(
                            state = PttState.TALKING,
                            activeChannelId = activeChannelId,
                            talkHint = "",
                            resetOnIdle = false,
                        )
                    } else if (!streamingTransport) {
                        setPttState(
                            state = PttState.TALKING,
                            activeChannelId = activeChannelId,
                            talkHint = "",
                            resetOnIdle = false,
                        )
                    }
                }
            }
        }
    }
}
