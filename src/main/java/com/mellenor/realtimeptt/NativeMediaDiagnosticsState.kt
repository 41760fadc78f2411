/*
 * Snapshot of diagnostics progress; the null defaults mean no probe result is recorded yet.
 */
package com.mellenor.realtimeptt

data class NativeMediaDiagnosticsState(
    val running: Boolean = false,
    val lastStage: NativeMediaProbeStage? = null,
    val lastSuccess: Boolean? = null,
    val lastMessage: String = ""
)
