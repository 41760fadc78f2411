/*
 * Central tuning constants for native capture and playout processing: gain profiles, limiter knee,
 * playout treble softening, howl-guard thresholds and log cadence. It also builds a one-line
 * summary of the gain profiles and key limits for logging.
 */
package com.mellenor.realtimeptt

object NativeAudioQualityProfile {
    const val CAPTURE_GAIN = 1.0f
    const val PLAYOUT_GAIN = 1.25f

    /**
     * These profiles refer to const vals declared below, and const vals are inlined at compile
     * time, so declaration order does not matter here. Capture uses 1.0f for both base and max
     * gain, while playout spans 1.25f to 2.2f.
     */
    val DEFAULT_CAPTURE_GAIN_PROFILE = NativeAudioGainProfile(
        baseGain = CAPTURE_GAIN,
        maxGain = CAPTURE_MAX_GAIN,
        targetRms = CAPTURE_TARGET_RMS,
        noiseFloorRms = NOISE_FLOOR_RMS
    )
    val DEFAULT_PLAYOUT_GAIN_PROFILE = NativeAudioGainProfile(
        baseGain = PLAYOUT_GAIN,
        maxGain = PLAYOUT_MAX_GAIN,
        targetRms = PLAYOUT_TARGET_RMS,
        noiseFloorRms = NOISE_FLOOR_RMS
    )
    const val CAPTURE_TARGET_RMS = 4500
    const val PLAYOUT_TARGET_RMS = 5800
    const val CAPTURE_MAX_GAIN = 1.0f
    const val PLAYOUT_MAX_GAIN = 2.2f
    const val NOISE_FLOOR_RMS = 250
    const val SOFT_LIMIT_KNEE = 28000
    const val PLAYOUT_TREBLE_SOFTEN_MIX = 0.18f
    const val PLAYOUT_TREBLE_ALPHA = 0.56f
    const val HOWL_GUARD_TRIGGER_PEAK = 24000
    const val HOWL_GUARD_TRIGGER_RMS = 9000
    const val HOWL_GUARD_TRIGGER_LIMITED_SAMPLES = 8
    const val HOWL_GUARD_MIN_DUCK = 0.58f
    const val HOWL_GUARD_RELEASE_PER_FRAME = 0.012f
    const val LOG_FIRST_FRAMES = 3L
    const val LOG_EVERY_FRAMES = 100L

    /**
     * With the defaults the text begins "captureGain=1.0-1.0x targetRms=4500 noiseFloor=250,
     * playoutGain=1.25-2.2x targetRms=5800 noiseFloor=250".
     */
    fun summary(
        captureGainProfile: NativeAudioGainProfile = DEFAULT_CAPTURE_GAIN_PROFILE,
        playoutGainProfile: NativeAudioGainProfile = DEFAULT_PLAYOUT_GAIN_PROFILE
    ): String =
        "captureGain=${gainSummary(captureGainProfile)}, " +
            "playoutGain=${gainSummary(playoutGainProfile)}, " +
            "limiterKnee=$SOFT_LIMIT_KNEE, " +
            "playoutTrebleSoftening=$PLAYOUT_TREBLE_SOFTEN_MIX, " +
            "howlGuardMinDuck=$HOWL_GUARD_MIN_DUCK"

    private fun gainSummary(profile: NativeAudioGainProfile): String =
        "${profile.baseGain}-${profile.maxGain}x targetRms=${profile.targetRms} " +
            "noiseFloor=${profile.noiseFloorRms}"
}
