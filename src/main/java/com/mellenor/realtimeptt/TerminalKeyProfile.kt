package com.mellenor.realtimeptt

/**
 * Key action/code definitions for a specific terminal.
 */
data class TerminalKeyProfile(
    val pttDownActions: Set<String>,
    val pttUpActions: Set<String>,
    val pttLongPressActions: Set<String> = emptySet(),
    val sosActions: Set<String> = emptySet(),
    val callActions: Set<String> = emptySet(),
    val endCallActions: Set<String> = emptySet(),
    val pttKeyCodes: Set<Int> = emptySet(),
    val pttScanCodes: Set<Int> = emptySet(),
    val extraKeyBroadcasts: Set<TerminalExtraKeyBroadcastProfile> = emptySet(),
    /** Window for suppressing repeated same-phase mapped PTT broadcasts. */
    val samePhaseDuplicateWindowMs: Long = 150L,
    /** Hold duration before a direct PTT key press counts as a long press. */
    val directPttLongPressActivationMs: Long = 0L,
    /** Release watchdog for direct PTT presses whose UP event may be missed. */
    val directPttReleaseWatchdogMs: Long = 0L
) {
    /**
     * Rebuilt on every access; an action listed in several sets appears once.
     */
    val receiverActions: Set<String>
        get() = pttDownActions + pttUpActions + pttLongPressActions + sosActions + callActions + endCallActions + extraKeyBroadcasts.flatMap { it.actions }

    /**
     * Checks run in this order, so an action listed in both the down and up sets resolves to DOWN;
     * long-press actions also report DOWN.
     */
    fun pttPhaseFor(action: String): PTTHardwarePhase? = when {
        action in pttDownActions -> PTTHardwarePhase.DOWN
        action in pttLongPressActions -> PTTHardwarePhase.DOWN
        action in pttUpActions -> PTTHardwarePhase.UP
        else -> null
    }

    fun isDirectPttKey(keyCode: Int, scanCode: Int): Boolean =
        keyCode in pttKeyCodes || scanCode in pttScanCodes

    /**
     * Several profiles may share one action; the list is empty when none lists it.
     */
    fun extraKeyBroadcastsFor(action: String): List<TerminalExtraKeyBroadcastProfile> =
        extraKeyBroadcasts.filter { action in it.actions }
}
