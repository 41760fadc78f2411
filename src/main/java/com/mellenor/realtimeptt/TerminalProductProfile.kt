/*
 * Bundles one terminal's identity, its device-matching rules and its key, UI, audio, indicator and
 * power settings into one immutable value.
 */
package com.mellenor.realtimeptt

data class TerminalProductProfile(
    val id: String,
    val label: String,
    val matchRules: TerminalMatchRules,
    val keys: TerminalKeyProfile,
    val ui: TerminalUiProfile,
    val audio: TerminalAudioProfile,
    val indicators: TerminalIndicatorProfile,
    val power: TerminalPowerProfile,
    // The profile's update channel; "stable" by default.
    val updateChannel: String = "stable",
)
