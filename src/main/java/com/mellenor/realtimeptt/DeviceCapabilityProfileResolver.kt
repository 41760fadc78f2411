package com.mellenor.realtimeptt

import android.media.MediaRecorder
import android.os.Build
import java.util.Locale

/**
 * Picks one fixed profile per call. The first match wins, so terminal product profile ids beat
 * Build manufacturer and model, and those beat the SDK fallback.
 */
internal object DeviceCapabilityProfileResolver {
    private const val PNC_BOUNDED_HOT_CAPTURE_GRACE_MS = 1_000L
    private const val STANDARD_BOUNDED_HOT_CAPTURE_GRACE_MS = 5_000L
    /**
     * Shared as the playout gain of both pnc460 and pnc560, so an edit here changes both.
     */
    private val pncConservativePlayoutGainProfile = NativeAudioGainProfile(
        systemVolume = 1.0f,
        customGain = 1.6f,
        attackSmoothingMs = 4800,
        releaseSmoothingMs = 250,
    )
    private val pnc460CaptureGainProfile = NativeAudioGainProfile(
        systemVolume = 1.0f,
        customGain = 2.4f,
        attackSmoothingMs = 4500,
        releaseSmoothingMs = 250,
    )
    /**
     * This is the only thing that sets pnc560 apart from pnc460, which uses 2.4 custom gain at
     * full system volume.
     */
    private val pnc560CaptureGainProfile = NativeAudioGainProfile(
        systemVolume = 0.75f,
        customGain = 0.75f,
        attackSmoothingMs = 4500,
        releaseSmoothingMs = 250,
    )

    /**
     * Matched only by manufacturer "google" with model "pixel 7a". Other Pixel models fall through
     * to the SDK-based defaults.
     */
    private val pixelReference = DeviceCapabilityProfile(
        profileId = "pixel_reference",
        displayName = "Pixel reference",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        runtimeMarkerLivePreviewReady = false,
        previewWarmCandidate = false,
        remoteStandbyOnLaunch = false,
        preReadyRequestDeferredUntilServiceReady = false,
        forceFreshProjectionPerRequest = false,
        screenPttMediaProjectionPersistent = true,
        remoteStandbyGrantTimeoutMs = 5_000L,
        websocketConnectKickSuppressedUntilFirstReady = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        longPressThresholdMs = 1_800L,
        nativeCapturePreferredInputPreset = MediaRecorder.AudioSource.MIC,
        nativeOpusCodec = NativeOpusCodec.lowCpuRealtimeConfig,
        runtimeLiveHealthReportSuppressedDuringHealthyBurst = true,
    )

    /**
     * Matched by manufacturer and model alone, with no SDK check. It is the only profile that
     * spells out every keepalive field: 20 frames, 1_500 ms idle delay and a 16 Hz tone.
     */
    private val huaweiLegacy = DeviceCapabilityProfile(
        profileId = "huawei_legacy_sdk28",
        displayName = "Huawei legacy",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        runtimeMarkerLivePreviewReady = false,
        previewWarmCandidate = false,
        remoteStandbyOnLaunch = false,
        preReadyRequestDeferredUntilServiceReady = false,
        forceFreshProjectionPerRequest = false,
        screenPttMediaProjectionPersistent = true,
        remoteStandbyGrantTimeoutMs = 5_000L,
        websocketConnectKickSuppressedUntilFirstReady = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        longPressThresholdMs = 350L,
        idlePlayoutKeepaliveProfile = IdlePlayoutKeepaliveProfile(
            enabled = true,
            burstFrameCount = 20,
            idleDelayMs = 1_500L,
            toneFrequencyHz = 16.toShort(),
        ),
        nativeCapturePreferredInputPreset = MediaRecorder.AudioSource.MIC,
        nativeOpusCodec = NativeOpusCodec.lowCpuRealtimeConfig,
        runtimeLiveHealthReportSuppressedDuringHealthyBurst = true,
    )

    /**
     * The only profile that sets forceFreshProjectionPerRequest to true.
     */
    private val anetcallA7 = DeviceCapabilityProfile(
        profileId = "AnetcallA7",
        displayName = "Anetcall A7",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        runtimeMarkerLivePreviewReady = false,
        previewWarmCandidate = false,
        remoteStandbyOnLaunch = false,
        preReadyRequestDeferredUntilServiceReady = false,
        forceFreshProjectionPerRequest = true,
        screenPttMediaProjectionPersistent = true,
        remoteStandbyGrantTimeoutMs = 5_000L,
        websocketConnectKickSuppressedUntilFirstReady = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        longPressThresholdMs = 350L,
        nativeCapturePreferredInputPreset = MediaRecorder.AudioSource.MIC,
        keepNativeRecordingDuringBoundedHotCapture = false,
        captureAcousticEchoCanceler = false,
        nativeOpusCodec = NativeOpusCodec.lowCpuRealtimeConfig,
        runtimeLiveHealthReportSuppressedDuringHealthyBurst = true,
        hotPathFirstFrameBoostEligible = true,
        runtimeLiveHealthReportEnabledDuringHealthyBurst = true,
    )

    /**
     * The only REMOTE_STANDBY profile, and the only one with preview ready and a warm candidate.
     * Its grant timeout is 3_000 ms where most profiles use 5_000 ms. Keepalive is enabled with
     * IdlePlayoutKeepaliveProfile defaults for every other field.
     */
    private val anetcallH58 = DeviceCapabilityProfile(
        profileId = "AnetcallH58",
        displayName = "Anetcall H58",
        publisherBringUpStrategy = PublisherBringUpStrategy.REMOTE_STANDBY,
        runtimeMarkerLivePreviewReady = true,
        previewWarmCandidate = true,
        remoteStandbyOnLaunch = false,
        preReadyRequestDeferredUntilServiceReady = false,
        forceFreshProjectionPerRequest = false,
        screenPttMediaProjectionPersistent = true,
        remoteStandbyGrantTimeoutMs = 3_000L,
        websocketConnectKickSuppressedUntilFirstReady = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        longPressThresholdMs = 350L,
        idlePlayoutKeepaliveProfile = IdlePlayoutKeepaliveProfile(
            enabled = true,
        ),
        nativeCapturePreferredInputPreset = MediaRecorder.AudioSource.MIC,
        keepNativeRecordingDuringBoundedHotCapture = false,
        captureAcousticEchoCanceler = false,
        nativeOpusCodec = NativeOpusCodec.lowCpuRealtimeConfig,
        runtimeLiveHealthReportSuppressedDuringHealthyBurst = true,
    )

    /**
     * The vendor mic enable and disable strings are passed on exactly as written here.
     */
    private val anetcallJD950 = DeviceCapabilityProfile(
        profileId = "AnetcallJD950",
        displayName = "Anetcall JD950",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        runtimeMarkerLivePreviewReady = false,
        previewWarmCandidate = false,
        remoteStandbyOnLaunch = false,
        preReadyRequestDeferredUntilServiceReady = false,
        forceFreshProjectionPerRequest = false,
        screenPttMediaProjectionPersistent = true,
        remoteStandbyGrantTimeoutMs = 5_000L,
        websocketConnectKickSuppressedUntilFirstReady = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        longPressThresholdMs = 500L,
        nativeCapturePreferredInputPreset = MediaRecorder.AudioSource.MIC,
        keepNativeRecordingDuringBoundedHotCapture = false,
        captureAcousticEchoCanceler = false,
        nativeOpusCodec = NativeOpusCodec.lowCpuRealtimeConfig,
        runtimeLiveHealthReportSuppressedDuringHealthyBurst = true,
        vendorDeviceMicEnabledValue = "ForceUseSpecificMic=1",
        vendorDeviceMicDisabledValue = "ForceUseSpecificMic=0",
    )

    /**
     * Uses GESTURE_PRESS like modernDefault. The other product-matched profiles use
     * RAW_MOTION_EVENT.
     */
    private val anetcallOWW235 = DeviceCapabilityProfile(
        profileId = "AnetcallOWW235",
        displayName = "Anetcall OWW235",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        runtimeMarkerLivePreviewReady = false,
        previewWarmCandidate = false,
        remoteStandbyOnLaunch = false,
        preReadyRequestDeferredUntilServiceReady = false,
        forceFreshProjectionPerRequest = false,
        screenPttMediaProjectionPersistent = true,
        remoteStandbyGrantTimeoutMs = 5_000L,
        websocketConnectKickSuppressedUntilFirstReady = false,
        screenPttInputMode = ScreenPttInputMode.GESTURE_PRESS,
        longPressThresholdMs = 800L,
        nativeCapturePreferredInputPreset = MediaRecorder.AudioSource.MIC,
        nativeOpusCodec = NativeOpusCodec.lowCpuRealtimeConfig,
        runtimeLiveHealthReportSuppressedDuringHealthyBurst = true,
    )

    /**
     * Like pnc560, this uses the VOICE_COMMUNICATION source, echo cancelling, recording kept
     * during bounded hot capture, and a 1_000 ms grant timeout.
     */
    private val pnc460 = DeviceCapabilityProfile(
        profileId = "PNC460",
        displayName = "PNC460",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        runtimeMarkerLivePreviewReady = false,
        previewWarmCandidate = false,
        remoteStandbyOnLaunch = false,
        preReadyRequestDeferredUntilServiceReady = false,
        forceFreshProjectionPerRequest = false,
        screenPttMediaProjectionPersistent = true,
        remoteStandbyGrantTimeoutMs = 1_000L,
        websocketConnectKickSuppressedUntilFirstReady = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        longPressThresholdMs = 500L,
        nativeCapturePreferredInputPreset = MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        keepNativeRecordingDuringBoundedHotCapture = true,
        captureAcousticEchoCanceler = true,
        nativeAudioGainProfile = pnc460CaptureGainProfile,
        playoutGainProfile = pncConservativePlayoutGainProfile,
        nativeOpusCodec = NativeOpusCodec.lowCpuRealtimeConfig,
        runtimeLiveHealthReportSuppressedDuringHealthyBurst = true,
    )

    private val pnc560 = DeviceCapabilityProfile(
        profileId = "PNC560",
        displayName = "PNC560",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        runtimeMarkerLivePreviewReady = false,
        previewWarmCandidate = false,
        remoteStandbyOnLaunch = false,
        preReadyRequestDeferredUntilServiceReady = false,
        forceFreshProjectionPerRequest = false,
        screenPttMediaProjectionPersistent = true,
        remoteStandbyGrantTimeoutMs = 1_000L,
        websocketConnectKickSuppressedUntilFirstReady = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        longPressThresholdMs = 500L,
        nativeCapturePreferredInputPreset = MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        keepNativeRecordingDuringBoundedHotCapture = true,
        captureAcousticEchoCanceler = true,
        nativeAudioGainProfile = pnc560CaptureGainProfile,
        playoutGainProfile = pncConservativePlayoutGainProfile,
        nativeOpusCodec = NativeOpusCodec.lowCpuRealtimeConfig,
        runtimeLiveHealthReportSuppressedDuringHealthyBurst = true,
    )

    /**
     * Fallback for any unmatched device above API 29 (Q).
     */
    private val modernDefault = DeviceCapabilityProfile(
        profileId = "modern_default",
        displayName = "Modern default",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        runtimeMarkerLivePreviewReady = false,
        previewWarmCandidate = false,
        remoteStandbyOnLaunch = false,
        preReadyRequestDeferredUntilServiceReady = false,
        forceFreshProjectionPerRequest = false,
        screenPttMediaProjectionPersistent = true,
        remoteStandbyGrantTimeoutMs = 5_000L,
        websocketConnectKickSuppressedUntilFirstReady = false,
        screenPttInputMode = ScreenPttInputMode.GESTURE_PRESS,
        longPressThresholdMs = 1_800L,
        nativeCapturePreferredInputPreset = MediaRecorder.AudioSource.MIC,
        nativeOpusCodec = NativeOpusCodec.lowCpuRealtimeConfig,
        runtimeLiveHealthReportSuppressedDuringHealthyBurst = true,
    )

    /**
     * Leaves nativeCapturePreferredInputPreset and the hot-capture and echo flags at the
     * DeviceCapabilityProfile defaults. This is unlike standardAndroidLegacy, which pins MIC and
     * turns both flags off.
     */
    private val legacyDefault = DeviceCapabilityProfile(
        profileId = "legacy_default",
        displayName = "Legacy compatibility",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        runtimeMarkerLivePreviewReady = false,
        previewWarmCandidate = false,
        remoteStandbyOnLaunch = false,
        preReadyRequestDeferredUntilServiceReady = false,
        forceFreshProjectionPerRequest = false,
        screenPttMediaProjectionPersistent = true,
        remoteStandbyGrantTimeoutMs = 5_000L,
        websocketConnectKickSuppressedUntilFirstReady = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        longPressThresholdMs = 500L,
        nativeOpusCodec = NativeOpusCodec.lowCpuRealtimeConfig,
        runtimeLiveHealthReportSuppressedDuringHealthyBurst = true,
    )

    /**
     * Chosen only by terminal product profile id, never by SDK level.
     */
    private val standardAndroidLegacy = DeviceCapabilityProfile(
        profileId = "standard_android_legacy",
        displayName = "Standard Android Legacy",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        runtimeMarkerLivePreviewReady = false,
        previewWarmCandidate = false,
        remoteStandbyOnLaunch = false,
        preReadyRequestDeferredUntilServiceReady = false,
        forceFreshProjectionPerRequest = false,
        screenPttMediaProjectionPersistent = true,
        remoteStandbyGrantTimeoutMs = 5_000L,
        websocketConnectKickSuppressedUntilFirstReady = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        longPressThresholdMs = 500L,
        nativeCapturePreferredInputPreset = MediaRecorder.AudioSource.MIC,
        keepNativeRecordingDuringBoundedHotCapture = false,
        captureAcousticEchoCanceler = false,
        nativeOpusCodec = NativeOpusCodec.lowCpuRealtimeConfig,
        runtimeLiveHealthReportSuppressedDuringHealthyBurst = true,
    )

    /**
     * The default argument runs TerminalProductProfileResolver on every call. Passing a profile
     * skips that detection.
     */
    fun resolve(
        terminalProductProfile: TerminalProductProfile = TerminalProductProfileResolver.resolve(),
    ): DeviceCapabilityProfile {
        // Values are trimmed and lowercased with Locale.ROOT, so matching ignores case and the
        // device locale. A null becomes "", which matches no model literal.
        val manufacturer = Build.MANUFACTURER?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val model = Build.MODEL?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val sdkInt = Build.VERSION.SDK_INT
        // Order is significant. A product-profile device that is also a Pixel 7a still gets its
        // product profile.
        return when {
            terminalProductProfile.id == TerminalProductProfiles.anetcallH58.id -> anetcallH58
            terminalProductProfile.id == TerminalProductProfiles.anetcallA7.id -> anetcallA7
            terminalProductProfile.id == TerminalProductProfiles.anetcallJD950.id -> anetcallJD950
            terminalProductProfile.id == TerminalProductProfiles.anetcallOWW235.id -> anetcallOWW235
            terminalProductProfile.id == TerminalProductProfiles.pnc460.id -> pnc460
            terminalProductProfile.id == TerminalProductProfiles.pnc560.id -> pnc560
            terminalProductProfile.id == TerminalProductProfiles.standardAndroidLegacy.id ->
                standardAndroidLegacy
            manufacturer == "google" && model == "pixel 7a" -> pixelReference
            manufacturer == "huawei" && model == "lld-al20" -> huaweiLegacy
            // Q is API 29, so Android 10 and older get legacyDefault.
            sdkInt <= Build.VERSION_CODES.Q -> legacyDefault
            else -> modernDefault
        }
    }
}
