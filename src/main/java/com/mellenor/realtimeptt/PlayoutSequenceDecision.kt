package com.mellenor.realtimeptt

/**
 * Resultado de evaluar una secuencia de reproducción: si se acepta, la secuencia previa y los frames perdidos.
 */
internal data class PlayoutSequenceDecision(
    val accepted: Boolean,
    val previousSequence: Long,
    val missingFrames: Long,
)
