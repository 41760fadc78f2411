/*
 * Collects probe observations for every candidate in a challenge over samplesPerCandidate rounds.
 * Each round starts one IO coroutine per candidate through measureRuntimeNetworkProbeLimited, and
 * all rounds share a single semaphore. The next round starts only after the whole current round
 * has finished, so results come round by round.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.RuntimeNetworkProbeChallengeDto
import com.mellenor.realtimeptt.core.network.RuntimeNetworkProbeObservationDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun PTTControlRuntime.measureRuntimeNetworkProbeAll(
    scope: CoroutineScope,
    challenge: RuntimeNetworkProbeChallengeDto,
    clientInstanceId: String
): List<RuntimeNetworkProbeObservationDto> {
    // At most 8 probe samples run at the same time.
    val semaphore = Semaphore(RUNTIME_NETWORK_PROBE_MAX_PARALLEL_REQUESTS)
    // The capacity is the exact result size: 3 candidates with 2 samples each gives 6 entries.
    val observations = ArrayList<RuntimeNetworkProbeObservationDto>(
        challenge.candidates.size * challenge.samplesPerCandidate
    )
    repeat(challenge.samplesPerCandidate) { index ->
        val sampleIndex = index + 1
        val deferred = challenge.candidates.map { candidate ->
            scope.async(Dispatchers.IO) {
                measureRuntimeNetworkProbeLimited(
                    semaphore = semaphore,
                    challenge = challenge,
                    candidate = candidate,
                    sampleIndex = sampleIndex,
                    clientInstanceId = clientInstanceId
                )
            }
        }
        // awaitAll keeps the candidate order within a round and fails the whole call if any sample
        // throws.
        observations += deferred.awaitAll()
    }
    return observations
}
