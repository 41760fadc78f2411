package com.mellenor.realtimeptt

/**
 * Observación de floor PTT pendiente para un canal, con su intento asociado si lo hay.
 */
private data class PendingPTTFloorObservation(
    val channelId: String,
    val attempt: PttAttemptTrace?,
)
