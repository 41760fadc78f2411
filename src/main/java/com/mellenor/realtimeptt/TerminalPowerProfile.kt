package com.mellenor.realtimeptt

/**
 * Power-management-related terminal behavior metadata.
 */
data class TerminalPowerProfile(
    val screenOffListening: Boolean,
    val backgroundPtt: Boolean
)
