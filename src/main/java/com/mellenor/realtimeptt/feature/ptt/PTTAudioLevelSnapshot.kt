package com.mellenor.realtimeptt.feature.ptt

/**
 * Audio level snapshot of the PTT session.
 */
data class PTTAudioLevelSnapshot(
    val active: Boolean = false,
    /** Which direction the levels describe; "idle" when none. */
    val direction: String = "idle",
    /** Root-mean-square amplitude. */
    val rms: Int = 0,
    /** Peak sample amplitude. */
    val peak: Int = 0,
    /** Target RMS amplitude. */
    val targetRms: Int = 4500,
    /** RMS noise floor. */
    val noiseFloorRms: Int = 250,
    /** Sequence number of this snapshot. */
    val sequence: Long = 0L,
)
