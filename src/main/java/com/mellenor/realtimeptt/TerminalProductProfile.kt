package com.mellenor.realtimeptt

/**
 * Groups one terminal's key, UI, audio, indicator and power settings, selected by matchRules.
 */
data class TerminalProductProfile(
    val id: String,
    val label: String,
    val matchRules: TerminalMatchRules,
    val keys: TerminalKeyProfile,
    val ui: TerminalUiProfile,
    val audio: TerminalAudioProfile,
    val indicators: TerminalIndicatorProfile,
    val power: TerminalPowerProfile,
    // Canal de atualizacao do perfil; "stable" por padrao.
    val updateChannel: String = "stable",
)
