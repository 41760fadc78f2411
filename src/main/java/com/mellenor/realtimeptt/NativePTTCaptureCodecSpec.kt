/*
 * Describes a capture codec's format, together with factories for its encoder and capability text.
 */
package com.mellenor.realtimeptt

internal data class NativePTTCaptureCodecSpec(
    val codec: String,
    val sampleRateHz: Int,
    val channels: Int,
    val frameDurationMs: Int,
    val pcmFrameBytes: Int,
    val createEncoder: () -> NativePTTCaptureEncoder,
    val capabilitySummary: () -> String
) {
    /**
     * Compares only the five format fields; data-class equals would also compare the two lambdas,
     * by reference.
     */
    fun matches(other: NativePTTCaptureCodecSpec): Boolean =
        codec == other.codec &&
            sampleRateHz == other.sampleRateHz &&
            channels == other.channels &&
            frameDurationMs == other.frameDurationMs &&
            pcmFrameBytes == other.pcmFrameBytes
}
