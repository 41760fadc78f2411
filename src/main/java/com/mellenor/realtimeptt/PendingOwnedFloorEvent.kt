package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttCommandResponseDto
import kotlinx.coroutines.CompletableDeferred

/**
 * This device's own floor request waiting for its answer, completed through [deferred].
 */
internal data class PendingOwnedFloorEvent(
    val requestId: String,
    val channelId: String,
    val attemptId: String,
    val attempt: PttAttemptTrace?,
    val deferred: CompletableDeferred<PttCommandResponseDto>,
)
