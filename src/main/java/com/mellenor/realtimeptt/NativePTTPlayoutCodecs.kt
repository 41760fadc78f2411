package com.mellenor.realtimeptt

internal object NativePTTPlayoutCodecs {
    fun opus(profile: DeviceCapabilityProfile): NativePTTPlayoutCodecSpec =
        NativePTTPlayoutCodecSpec(
            codec = "opus",
            sampleRateHz = 48000,
            pcmFrameBytes = 1920,
            createDecoder = { NativeOpusPTTPlayoutDecoder(profile.useNativeOpusBridge) },
            capabilitySummary = {
                NativeOpusCodec.capabilitySummary(
                    profile.opusCodecConfig,
                    profile.useNativeOpusBridge
                )
            }
        )
}
