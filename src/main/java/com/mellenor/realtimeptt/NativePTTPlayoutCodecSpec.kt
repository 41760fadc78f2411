/*
 * Describes a playout codec's output format with decoder and capability-text factories.
 */
package com.mellenor.realtimeptt

internal data class NativePTTPlayoutCodecSpec(
    val codec: String,
    val sampleRateHz: Int,
    val pcmFrameBytes: Int,
    val createDecoder: () -> NativePTTPlayoutDecoder,
    val capabilitySummary: () -> String
) {
    /**
     * Ignores the factory lambdas, comparing format fields only.
     */
    fun matches(other: NativePTTPlayoutCodecSpec): Boolean =
        codec == other.codec &&
            sampleRateHz == other.sampleRateHz &&
            pcmFrameBytes == other.pcmFrameBytes
}
