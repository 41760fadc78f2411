/*
 * Holds a mutable duck multiplier for the howl guard, starting at 1.0f.
 */
package com.mellenor.realtimeptt

data class NativeHowlGuardState(
    var duckMultiplier: Float = 1.0f
)
