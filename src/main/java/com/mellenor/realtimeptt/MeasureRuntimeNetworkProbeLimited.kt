/*
 * Runs one probe sample while holding a permit from the caller's semaphore, so the caller can cap
 * how many samples run at once.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.RuntimeNetworkProbeCandidateDto
import com.mellenor.realtimeptt.core.network.RuntimeNetworkProbeChallengeDto
import com.mellenor.realtimeptt.core.network.RuntimeNetworkProbeObservationDto

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun PTTControlRuntime.measureRuntimeNetworkProbeLimited(
    semaphore: Semaphore,
    challenge: RuntimeNetworkProbeChallengeDto,
    candidate: RuntimeNetworkProbeCandidateDto,
    sampleIndex: Int,
    clientInstanceId: String
): RuntimeNetworkProbeObservationDto = semaphore.withPermit {
    // The call suspends until a permit is free; withPermit gives the permit back when the sample
    // returns or throws, so failures never shrink the pool.
    measureRuntimeNetworkProbeSample(
        challenge = challenge,
        candidate = candidate,
        sampleIndex = sampleIndex,
        clientInstanceId = clientInstanceId
    )
}
