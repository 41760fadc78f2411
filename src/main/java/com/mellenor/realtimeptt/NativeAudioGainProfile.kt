/*
 * Gain bounds, target RMS and noise floor for PCM level scaling.
 */
package com.mellenor.realtimeptt

data class NativeAudioGainProfile(
  val baseGain: Float,
  val maxGain: Float,
  val targetRms: Int,
  val noiseFloorRms: Int
)
