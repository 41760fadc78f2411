/*
 * Builds the capture codec spec for a device profile. The spec is always Opus, using the fixed
 * format constants from NativeOpusCodec. The profile supplies only the Opus config and the bridge
 * flag.
 */
package com.mellenor.realtimeptt

internal object NativePTTCaptureCodecs {
    fun forProfile(profile: DeviceCapabilityProfile): NativePTTCaptureCodecSpec =
        NativePTTCaptureCodecSpec(
            codec = "opus",
            sampleRateHz = NativeOpusCodec.SAMPLE_RATE_HZ,
            channels = NativeOpusCodec.CHANNELS,
            frameDurationMs = NativeOpusCodec.FRAME_DURATION_MS,
            pcmFrameBytes = NativeOpusCodec.PCM_FRAME_BYTES,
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
