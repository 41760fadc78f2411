package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.network.PttCommandResponseDto
import kotlinx.coroutines.CompletableDeferred

/**
 * Solicitud de floor propia a la espera de su respuesta, completada a través de [deferred].
 */
internal data class PendingOwnedFloorEvent(
    val requestId: String,
    val channelId: String,
    val attemptId: String,
    val attempt: PttAttemptTrace?,
    val deferred: CompletableDeferred<PttCommandResponseDto>,
)
