/*
 * Tells waitForPublisherReleaseGrace whether grace still applies, together with the attempt's
 * recorder-start and first-frame times.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.publisherReleaseGraceState(
    channelId: String,
    attempt: PttAttemptTrace
): ReleaseGraceState = ReleaseGraceState(
    shouldHoldReleaseGrace() && desiredTalkingState != TalkingState.TALKING,
    publisherRecorderStartedAt(channelId, attempt),
    publisherFirstLocalAudioFrameAt(channelId, attempt)
)
