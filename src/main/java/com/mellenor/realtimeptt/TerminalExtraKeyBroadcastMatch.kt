/*
 * Holds a recognised extra-key broadcast's kind, hardware phase and source action string.
 */
package com.mellenor.realtimeptt

data class TerminalExtraKeyBroadcastMatch(
    val kind: TerminalExtraKeyBroadcastKind,
    val phase: PTTHardwarePhase,
    val sourceAction: String
)
