/*
 * Holds two integer gain percentages, a capture limit and a playout gain, both defaulting to the
 * neutral value of 100. normalized() brings stored or user-edited values back into range.
 */
package com.mellenor.realtimeptt.feature.settings

data class PTTAudioCalibrationSettings(
    val captureGainLimitPercent: Int = DEFAULT_CAPTURE_GAIN_LIMIT_PERCENT,
    val playoutGainPercent: Int = DEFAULT_PLAYOUT_GAIN_PERCENT,
) {
    /**
     * Clamps each gain into its own bounds and copies everything else unchanged. For example,
     * capture 500 becomes 300 and playout 10 becomes 30, while 120 and 90 stay as they are.
     */
    fun normalized(): PTTAudioCalibrationSettings =
        copy(
            captureGainLimitPercent = captureGainLimitPercent.coerceIn(
                MIN_CAPTURE_GAIN_LIMIT_PERCENT,
                MAX_CAPTURE_GAIN_LIMIT_PERCENT,
            ),
            playoutGainPercent = playoutGainPercent.coerceIn(
                MIN_PLAYOUT_GAIN_PERCENT,
                MAX_PLAYOUT_GAIN_PERCENT,
            ),
        )

    companion object {
        const val DEFAULT_CAPTURE_GAIN_LIMIT_PERCENT: Int = 100
        const val DEFAULT_PLAYOUT_GAIN_PERCENT: Int = 100

        const val MIN_CAPTURE_GAIN_LIMIT_PERCENT: Int = 30
        const val MAX_CAPTURE_GAIN_LIMIT_PERCENT: Int = 300

        const val MIN_PLAYOUT_GAIN_PERCENT: Int = 30
        const val MAX_PLAYOUT_GAIN_PERCENT: Int = 160

        const val STEP_PERCENT: Int = 10
        const val NEUTRAL_GAIN_PERCENT: Int = 100
    }
}
