/*
 * Maps a broadcast's intent action, key code and key action value onto a PTT or SOS press or
 * release, using configurable sets of accepted values. A match returns the kind, the phase and a
 * combined string identifier.
 */
package com.mellenor.realtimeptt

data class TerminalExtraKeyBroadcastProfile(
    val actions: Set<String>,
    val pttKeyCodes: Set<Int> = emptySet(),
    val sosKeyCodes: Set<Int> = emptySet(),
    val downActionValues: Set<Int> = setOf(0),
    val upActionValues: Set<Int> = setOf(1),
    val keyCodeExtraNames: Set<String> = setOf("keycode", "key_code", "keyCode"),
    val keyActionExtraNames: Set<String> = setOf("action", "key_action", "keyAction")
) {
    /**
     * Returns null unless the intent action, key action and key code are all found in their sets.
     */
    fun match(
        intentAction: String,
        keyCode: Int,
        keyAction: Int
    ): TerminalExtraKeyBroadcastMatch? {
        if (intentAction !in actions) {
            return null
        }
        // DOWN is checked first, so a value in both sets counts as DOWN. With the defaults, 0
        // gives DOWN and 1 gives UP.
        val phase = when {
            keyAction in downActionValues -> PTTHardwarePhase.DOWN
            keyAction in upActionValues -> PTTHardwarePhase.UP
            else -> return null
        }
        // A code in both sets counts as PTT. Both code sets default to empty, so nothing matches
        // until codes are supplied.
        val kind = when {
            keyCode in pttKeyCodes -> TerminalExtraKeyBroadcastKind.PTT
            keyCode in sosKeyCodes -> TerminalExtraKeyBroadcastKind.SOS
            else -> return null
        }
        val kindName = when (kind) {
            TerminalExtraKeyBroadcastKind.PTT -> "ptt"
            TerminalExtraKeyBroadcastKind.SOS -> "sos"
        }
        val phaseName = when (phase) {
            PTTHardwarePhase.DOWN -> "down"
            PTTHardwarePhase.UP -> "up"
        }
        // Identifier has the form "<intent action>.<ptt|sos>.<down|up>"
        return TerminalExtraKeyBroadcastMatch(
            kind,
            phase,
            "$intentAction.$kindName.$phaseName"
        )
    }
}
