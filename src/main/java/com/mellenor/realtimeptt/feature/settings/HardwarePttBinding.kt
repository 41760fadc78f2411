/*
 * Pairs the required action strings for hardware PTT down and up.
 */
package com.mellenor.realtimeptt.feature.settings

data class HardwarePttBinding(
    val downAction: String,
    val upAction: String,
)
