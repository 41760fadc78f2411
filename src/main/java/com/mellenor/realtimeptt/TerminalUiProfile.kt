/*
 * Per-terminal display switches for the home screen and PTT controls; only forceCompactPtt must be
 * given.
 */
package com.mellenor.realtimeptt

data class TerminalUiProfile(
    val forceCompactPtt: Boolean,
    val ultraCompactHome: Boolean = false,
    val roundWatchHome: Boolean = false,
    val screenPttEnabled: Boolean = true,
    val screenPttVisibilityConfigurable: Boolean = false,
    val keyboardMenuEnabled: Boolean = false,
)
