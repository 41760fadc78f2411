/*
 * Carries the outcome of an audio session request to Android-side callers. It holds whether the
 * request was granted, the resulting lease if any, the leases that blocked it, the leases it
 * preempted, and an optional reason for a denial.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.model.AudioSessionDecision
import com.mellenor.realtimeptt.core.model.AudioSessionLease

data class AndroidAudioSessionAcquireResult(
    val granted: Boolean,
    val lease: AudioSessionLease?,
    val deniedBy: List<AudioSessionLease> = emptyList(),
    val preempted: List<AudioSessionLease> = emptyList(),
    val denialReason: String? = null,
) {
    companion object {
        /**
         * Copies each field of the core decision one to one, so this result always matches the
         * decision it was built from.
         */
        fun fromDecision(decision: AudioSessionDecision): AndroidAudioSessionAcquireResult =
            AndroidAudioSessionAcquireResult(
                granted = decision.granted,
                lease = decision.lease,
                deniedBy = decision.deniedBy,
                preempted = decision.preempted,
                denialReason = decision.denialReason,
            )
    }
}
