/*
 * These are the indicator states that TerminalIndicatorController maps to LED patterns.
 */
package com.mellenor.realtimeptt

enum class TerminalIndicatorMode {
    OFF,
    OFFLINE,
    RECONNECTING,
    READY,
    RECEIVING,
    TRANSMITTING,
    EMERGENCY,
}
