/*
 * Overlay is off by default and starts in FULL mode when enabled.
 */
package com.mellenor.realtimeptt.feature.settings

data class PTTOverlaySettings(
    val enabled: Boolean = false,
    val mode: PTTOverlayMode = PTTOverlayMode.FULL,
)
