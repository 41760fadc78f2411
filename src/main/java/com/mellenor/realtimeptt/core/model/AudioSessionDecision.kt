package com.mellenor.realtimeptt.core.model

/**
 * As the arbiter builds it, a denied decision has a null lease and a non-empty deniedBy.
 */
data class AudioSessionDecision(
    val granted: Boolean,
    val lease: AudioSessionLease?,
    val deniedBy: List<AudioSessionLease> = emptyList(),
    val preempted: List<AudioSessionLease> = emptyList(),
    val active: List<AudioSessionLease> = emptyList()
) {
    // Name of the highest-priority owner that denied the request, if any.
    val denialReason: String?
        get() = deniedBy.maxByOrNull { it.owner.priority }?.owner?.name
}
