/*
 * Builds the Opus playout spec from a device profile, using NativeOpusCodec's fixed rate and frame
 * size.
 */
package com.mellenor.realtimeptt

internal object NativePTTPlayoutCodecs {
    fun opus(profile: DeviceCapabilityProfile): NativePTTPlayoutCodecSpec =
        NativePTTPlayoutCodecSpec(
            codec = "opus",
            sampleRateHz = NativeOpusCodec.SAMPLE_RATE_HZ,
            pcmFrameBytes = NativeOpusCodec.PCM_FRAME_BYTES,
            createDecoder = { NativeOpusPTTPlayoutDecoder(profile.useNativeOpusBridge) },
            capabilitySummary = {
                NativeOpusCodec.capabilitySummary(
                    profile.opusCodecConfig,
                    profile.useNativeOpusBridge
                )
            }
        )
}
