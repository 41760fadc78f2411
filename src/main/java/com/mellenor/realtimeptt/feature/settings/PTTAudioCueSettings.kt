/*
 * Two flags for press and release cues, both off by default.
 */
package com.mellenor.realtimeptt.feature.settings

data class PTTAudioCueSettings(
    val playPressCue: Boolean = false,
    val playReleaseCue: Boolean = false,
)
