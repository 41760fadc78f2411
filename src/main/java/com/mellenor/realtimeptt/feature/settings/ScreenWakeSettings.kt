/*
 * Holds one flag for screen-off PTT without waking, off by default.
 */
package com.mellenor.realtimeptt.feature.settings

data class ScreenWakeSettings(
    val screenOffPttWithoutWake: Boolean = false,
)
