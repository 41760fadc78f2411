/*
 * Processes 16-bit little-endian signed PCM in place: adaptive gain with soft limiting, treble
 * softening, linear scaling, and a howl guard that computes a ducking multiplier from level stats.
 * Each writing pass decodes two bytes per sample, changes the value and writes it back within the
 * 16-bit range. Only the first length bytes are touched, and a trailing odd byte is skipped.
 * Callers keep the low-pass value and the howl guard state between buffers.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.NativeAudioQualityProfile.HOWL_GUARD_MIN_DUCK
import com.mellenor.realtimeptt.NativeAudioQualityProfile.HOWL_GUARD_RELEASE_PER_FRAME
import com.mellenor.realtimeptt.NativeAudioQualityProfile.HOWL_GUARD_TRIGGER_LIMITED_SAMPLES
import com.mellenor.realtimeptt.NativeAudioQualityProfile.HOWL_GUARD_TRIGGER_PEAK
import com.mellenor.realtimeptt.NativeAudioQualityProfile.HOWL_GUARD_TRIGGER_RMS
import com.mellenor.realtimeptt.NativeAudioQualityProfile.PLAYOUT_TREBLE_ALPHA
import com.mellenor.realtimeptt.NativeAudioQualityProfile.PLAYOUT_TREBLE_SOFTEN_MIX
import com.mellenor.realtimeptt.NativeAudioQualityProfile.SOFT_LIMIT_KNEE
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

internal object NativeAudioLevelProcessor {
  /**
   * Passes the four values of the capture profile to applyGainAndLimitInPlace; the playout variant
   * differs only in its default profile.
   */
  fun applyCaptureGainInPlace(
    pcm: ByteArray,
    length: Int,
    gainProfile: NativeAudioGainProfile = NativeAudioQualityProfile.DEFAULT_CAPTURE_GAIN_PROFILE
  ): NativeAudioLevelStats = applyGainAndLimitInPlace(
    pcm = pcm,
    length = length,
    baseGain = gainProfile.baseGain,
    maxGain = gainProfile.maxGain,
    targetRms = gainProfile.targetRms,
    noiseFloorRms = gainProfile.noiseFloorRms
  )

  fun applyPlayoutGainInPlace(
    pcm: ByteArray,
    length: Int,
    gainProfile: NativeAudioGainProfile = NativeAudioQualityProfile.DEFAULT_PLAYOUT_GAIN_PROFILE
  ): NativeAudioLevelStats = applyGainAndLimitInPlace(
    pcm = pcm,
    length = length,
    baseGain = gainProfile.baseGain,
    maxGain = gainProfile.maxGain,
    targetRms = gainProfile.targetRms,
    noiseFloorRms = gainProfile.noiseFloorRms
  )

  fun softenPlayoutTrebleInPlace(
    pcm: ByteArray,
    length: Int,
    previousLowPassSample: Float
  ): Float {
    // The one-pole low-pass state is seeded from the previous call, so the filter stays continuous
    // across buffers when the caller feeds the returned value back in.
    var lowPass = previousLowPassSample

    for (index in 0 until length - 1 step 2) {
      // The low byte is masked to 0..255 while the high byte keeps its sign through shl 8, and
      // toShort yields the signed 16-bit sample.
      val sample = ((pcm[index].toInt() and 0xFF) or (pcm[index + 1].toInt() shl 8)).toShort().toFloat()
      lowPass += (sample - lowPass) * PLAYOUT_TREBLE_ALPHA
      // Blend the dry sample with the low-passed one to soften treble.
      val softened = (sample * 0.82f + PLAYOUT_TREBLE_SOFTEN_MIX * lowPass)
        .roundToInt()
        .coerceIn(PCM16_MIN, PCM16_MAX)
      // Writes the sample back little-endian; ushr 8 followed by the mask takes the high byte, and
      // this also holds for negative values.
      pcm[index] = (softened and 0xFF).toByte()
      pcm[index + 1] = ((softened ushr 8) and 0xFF).toByte()
    }

    return lowPass
  }

  fun updateHowlGuard(
    state: NativeHowlGuardState,
    stats: NativeAudioLevelStats
  ): Float {
    // Any one of output RMS, output peak or limited-sample count reaching its threshold triggers
    // ducking.
    val shouldDuck = stats.outputRms >= HOWL_GUARD_TRIGGER_RMS ||
      stats.outputPeak >= HOWL_GUARD_TRIGGER_PEAK ||
      stats.limitedSamples >= HOWL_GUARD_TRIGGER_LIMITED_SAMPLES

    // Ducking drops straight to the minimum multiplier, while release climbs by a fixed step per
    // call, capped at 1.0, so recovery takes several calls without a trigger.
    state.duckMultiplier = if (shouldDuck) {
      HOWL_GUARD_MIN_DUCK
    } else {
      (state.duckMultiplier + HOWL_GUARD_RELEASE_PER_FRAME)
        .coerceAtMost(1.0f)
    }

    return state.duckMultiplier
  }

  fun applyLinearScaleInPlace(
    pcm: ByteArray,
    length: Int,
    scale: Float
  ) {
    // Scales at or above 0.999 leave the buffer untouched and skip the pass.
    if (scale >= 0.999f) return

    for (index in 0 until length - 1 step 2) {
      val sample = ((pcm[index].toInt() and 0xFF) or (pcm[index + 1].toInt() shl 8)).toShort().toFloat()
      val scaled = (sample * scale).roundToInt().coerceIn(PCM16_MIN, PCM16_MAX)
      pcm[index] = (scaled and 0xFF).toByte()
      pcm[index + 1] = ((scaled ushr 8) and 0xFF).toByte()
    }
  }

  fun applyGainAndLimitInPlace(
    pcm: ByteArray,
    length: Int,
    baseGain: Float,
    maxGain: Float,
    targetRms: Int,
    noiseFloorRms: Int
  ): NativeAudioLevelStats {
    // The first pass only measures: it sums squares and finds the peak of the unmodified input.
    var inputSum = 0.0
    var inputSamples = 0
    var inputPeak = 0
    for (index in 0 until length - 1 step 2) {
      val sample = ((pcm[index].toInt() and 0xFF) or (pcm[index + 1].toInt() shl 8)).toShort().toInt()
      val magnitude = absInt(sample)
      if (magnitude > inputPeak) inputPeak = magnitude
      inputSum += sample.toDouble() * sample.toDouble()
      inputSamples += 1
    }

    // An empty or one-byte buffer gives zero RMS instead of dividing by zero.
    val inputRms = if (inputSamples == 0) 0 else sqrt(inputSum / inputSamples).roundToInt()
    val selectedGain = chooseGain(
      inputRms = inputRms,
      baseGain = baseGain,
      maxGain = maxGain,
      targetRms = targetRms,
      noiseFloorRms = noiseFloorRms
    )

    var outputSum = 0.0
    var outputPeak = 0
    var limitedSamples = 0
    for (index in 0 until length - 1 step 2) {
      val sample = ((pcm[index].toInt() and 0xFF) or (pcm[index + 1].toInt() shl 8)).toShort()
      // The second pass applies the chosen gain, then soft-limits each sample; the stored value
      // fits in 16 bits because softLimit caps the magnitude at PCM16_MAX.
      val scaled = (sample.toFloat() * selectedGain).roundToInt()
      val limited = softLimit(scaled)
      val magnitude = absInt(limited)
      if (magnitude > outputPeak) outputPeak = magnitude
      outputSum += limited.toDouble() * limited.toDouble()
      // A sample counts as limited only when softLimit changed it, meaning its scaled magnitude
      // was above the knee.
      if (scaled != limited) limitedSamples += 1
      pcm[index] = (limited and 0xFF).toByte()
      pcm[index + 1] = ((limited ushr 8) and 0xFF).toByte()
    }

    // outputRms divides by the input sample count, which equals the output count because both
    // passes walk the same indices.
    return NativeAudioLevelStats(
      appliedGain = selectedGain,
      inputPeak = inputPeak,
      outputPeak = outputPeak,
      inputRms = inputRms,
      outputRms = if (inputSamples == 0) 0 else sqrt(outputSum / inputSamples).roundToInt(),
      limitedSamples = limitedSamples,
      samples = inputSamples
    )
  }

  private fun chooseGain(
    inputRms: Int,
    baseGain: Float,
    maxGain: Float,
    targetRms: Int,
    noiseFloorRms: Int
  ): Float {
    // Input at or below the noise floor keeps baseGain, so quiet noise is not boosted toward the
    // target.
    if (inputRms <= noiseFloorRms) return baseGain
    // Example: targetRms 6000 and inputRms 2000 ask for a gain of 3.0; clamped into a 1.0..2.5
    // range, this gives 2.5. coerceIn throws if baseGain exceeds maxGain.
    return (targetRms.toFloat() / inputRms.toFloat()).coerceIn(baseGain, maxGain)
  }

  // Compresses magnitudes above a knee of 28000 so they approach PCM16_MAX smoothly.
  private fun softLimit(sample: Int): Int {
    val sign = if (sample < 0) -1 else 1
    val magnitude = absInt(sample)
    if (magnitude <= SOFT_LIMIT_KNEE) return sample

    // The excess over the knee maps to headroom*excess/(excess+headroom): when the excess equals
    // the headroom, the result is the knee plus half the headroom, and larger excess approaches
    // PCM16_MAX without passing it, with integer division rounding down.
    val headroom = PCM16_MAX - SOFT_LIMIT_KNEE
    val excess = magnitude - SOFT_LIMIT_KNEE
    val compressed =
      SOFT_LIMIT_KNEE +
        (headroom * excess) / (excess + headroom)
    return sign * compressed.coerceAtMost(PCM16_MAX)
  }

  /**
   * Int.MIN_VALUE has no positive Int counterpart, so it maps to Int.MAX_VALUE instead of staying
   * negative.
   */
  private fun absInt(value: Int): Int = if (value == Int.MIN_VALUE) Int.MAX_VALUE else abs(value)

  private const val PCM16_MAX = 32767
  private const val PCM16_MIN = -32768
}
