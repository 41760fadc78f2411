/*
 * Bundles applied gain, input and output peak and RMS, and limited and total sample counts.
 */
package com.mellenor.realtimeptt

data class NativeAudioLevelStats(
    val appliedGain: Float,
    val inputPeak: Int,
    val outputPeak: Int,
    val inputRms: Int,
    val outputRms: Int,
    val limitedSamples: Int,
    val samples: Int
)
