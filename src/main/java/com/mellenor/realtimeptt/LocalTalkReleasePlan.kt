/*
 * Release flags: whether the floor is owned and whether the active publisher standby is reused.
 */
package com.mellenor.realtimeptt

internal data class LocalTalkReleasePlan(
    val ownsFloor: Boolean,
    val reuseActivePublisherStandby: Boolean,
)
