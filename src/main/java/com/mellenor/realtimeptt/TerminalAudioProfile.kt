/*
 * Per-terminal audio settings; cues default to media tones and audible.
 */
package com.mellenor.realtimeptt

data class TerminalAudioProfile(
    val defaultSpeakerRoute: Boolean,
    val opusChannels: Int,
    val cueStrategy: TerminalCueStrategy = TerminalCueStrategy.MEDIA_TONE,
    val audiblePttCues: Boolean = true,
)
