/*
 * Collects, for waitForPublisherReleaseGrace, the facts that decide whether a release keeps
 * waiting for the attempt: UI talk status, whether activation is still running, and whether the
 * recorder and the first frame have started.
 */
package com.mellenor.realtimeptt

internal fun PTTControlRuntime.publisherReleaseGraceSnapshot(
    channelId: String,
    attempt: PttAttemptTrace,
    extendedForRecorderStart: Boolean
): ReleaseGraceSnapshot {
    val activationJob = publisherActivationJob
    // Timestamps above zero mean the recorder started or a frame was sent.
    return ReleaseGraceSnapshot(
        talkReady = mutableTerminalState.value.talkReady,
        publisherStatus = mutableTerminalState.value.publisherStatus,
        activationActive = activationJob?.isActive == true,
        recorderStarted = publisherRecorderStartedAt(channelId, attempt) > 0L,
        firstLocalAudioFrameSent = publisherFirstLocalAudioFrameAt(channelId, attempt) > 0L,
        extendedForRecorderStart = extendedForRecorderStart
    )
}
