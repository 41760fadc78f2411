package com.mellenor.realtimeptt

internal object NativePTTCaptureCodecs {
    /**
     * The format is fixed for every profile, and the profile selects only the encoder config and
     * bridge.
     */
    fun forProfile(profile: DeviceCapabilityProfile): NativePTTCaptureCodecSpec =
        NativePTTCaptureCodecSpec(
            codec = "opus",
            sampleRateHz = 48000,
            channels = 1,
            frameDurationMs = 20,
            pcmFrameBytes = 1920,
            createEncoder = {
                NativeOpusPTTCaptureEncoder(
                    config = profile.opusCodecConfig,
                    useNativeBridge = profile.useNativeOpusBridge
                )
            },
            capabilitySummary = {
                NativeOpusCodec.capabilitySummary(
                    profile.opusCodecConfig,
                    profile.useNativeOpusBridge
                )
            }
        )
}
