/*
 * Scales a base gain profile by the user's calibration percentages, taken from the normalized
 * settings, to build capture and playout profiles clamped to fixed gain ranges. A percent of 100
 * keeps the base values apart from clamping.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings
import kotlin.math.roundToInt

internal object NativeAudioCalibration {
  fun captureGainProfile(
    baseProfile: NativeAudioGainProfile,
    settings: PTTAudioCalibrationSettings,
  ): NativeAudioGainProfile {
    val normalized = settings.normalized()
    val ratio = normalized.captureGainLimitPercent / 100f
    // Example: baseGain 1.2 at 50 percent gives a ratio of 0.5 and a gain of 0.6, inside 0.3..3.0.
    val baseGain = (baseProfile.baseGain * ratio).coerceIn(MIN_CAPTURE_GAIN, MAX_CAPTURE_GAIN)
    // maxGain is clamped to at least the new baseGain so the range never inverts; baseGain is
    // already at most MAX_CAPTURE_GAIN, so the lower bound of coerceIn never exceeds its upper
    // bound.
    return baseProfile.copy(
      baseGain = baseGain,
      maxGain = (baseProfile.maxGain * ratio).coerceIn(baseGain, MAX_CAPTURE_GAIN)
    )
  }

  fun playoutGainProfile(
    baseProfile: NativeAudioGainProfile,
    settings: PTTAudioCalibrationSettings,
  ): NativeAudioGainProfile {
    val normalized = settings.normalized()
    val ratio = normalized.playoutGainPercent / 100f
    val baseGain = (baseProfile.baseGain * ratio).coerceIn(MIN_PLAYOUT_GAIN, MAX_PLAYOUT_GAIN)
    // Playout also scales targetRms, rounds it and clamps it to 2,000..10,000, while noiseFloorRms
    // is copied unchanged.
    return baseProfile.copy(
      baseGain = baseGain,
      maxGain = (baseProfile.maxGain * ratio).coerceIn(baseGain, MAX_PLAYOUT_GAIN),
      targetRms = (baseProfile.targetRms * ratio).roundToInt().coerceIn(MIN_PLAYOUT_TARGET_RMS, MAX_PLAYOUT_TARGET_RMS)
    )
  }

  private const val MIN_CAPTURE_GAIN = 0.3f
  private const val MAX_CAPTURE_GAIN = 3.0f
  private const val MIN_PLAYOUT_GAIN = 0.3f
  private const val MAX_PLAYOUT_GAIN = 3.5f
  private const val MIN_PLAYOUT_TARGET_RMS = 2_000
  private const val MAX_PLAYOUT_TARGET_RMS = 10_000
}
