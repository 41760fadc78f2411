/*
 * Holds a terminal's indicator light settings: two capability flags, on and off action strings for
 * red, green, blue and strobe lights, and a sysfs path per colour.
 */
package com.mellenor.realtimeptt

/**
 * Every string parameter defaults to empty, so a constructor call may name only the flags and the
 * fields it needs.
 */
data class TerminalIndicatorProfile(
    val supportsVendorLedBroadcasts: Boolean,
    val supportsSysfsLedNodes: Boolean,
    val redOnAction: String = "",
    val redOffAction: String = "",
    val greenOnAction: String = "",
    val greenOffAction: String = "",
    val blueOnAction: String = "",
    val blueOffAction: String = "",
    val redStrobeOnAction: String = "",
    val redStrobeOffAction: String = "",
    val blueStrobeOnAction: String = "",
    val blueStrobeOffAction: String = "",
    val redSysfsPath: String = "",
    val greenSysfsPath: String = "",
    val blueSysfsPath: String = ""
)
