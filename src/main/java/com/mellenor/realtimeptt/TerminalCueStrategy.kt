/*
 * Its three constants are ordered, and that order fixes their ordinals.
 */
package com.mellenor.realtimeptt

enum class TerminalCueStrategy {
    MEDIA_TONE,
    DTMF_TONE,
    ALARM_TONE_ONESHOT,
}
