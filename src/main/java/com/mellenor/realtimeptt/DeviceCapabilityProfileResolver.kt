/*
 * Chooses the DeviceCapabilityProfile that tunes push-to-talk publishing, capture, playout and
 * input handling for the running device. Every profile is a fixed instance built once in this
 * object, and resolve only picks among them without building or changing one. Selection checks the
 * terminal product profile id first, then an exact manufacturer and model pair, then the SDK
 * level, so a product match always outranks the hardware and SDK checks. The playout gain profile
 * is shared by both PNC profiles, so editing it changes more than one device.
 */
package com.mellenor.realtimeptt

import android.media.MediaRecorder
import android.os.Build
import java.util.Locale

internal object DeviceCapabilityProfileResolver {
    private const val PNC_BOUNDED_HOT_CAPTURE_GRACE_MS = 1_000L
    private const val STANDARD_BOUNDED_HOT_CAPTURE_GRACE_MS = 5_000L
    /**
     * Used as playoutAudioGainProfile by both pnc460 and pnc560, so a change here alters playout
     * on both; no other profile sets a playout gain profile.
     */
    private val pncConservativePlayoutGainProfile = NativeAudioGainProfile(
        baseGain = 1.0f,
        maxGain = 1.6f,
        targetRms = 4800,
        noiseFloorRms = 250,
    )
    /**
     * Compared with the PNC playout profile, capture aims at a lower targetRms (4500 against 4800)
     * and allows a higher maxGain (2.4 against 1.6), with the same 250 noise floor.
     */
    private val pnc460CaptureGainProfile = NativeAudioGainProfile(
        baseGain = 1.0f,
        maxGain = 2.4f,
        targetRms = 4500,
        noiseFloorRms = 250,
    )
    /**
     * This is the only thing that sets pnc560 apart from pnc460, which uses a 1.0 base and 2.4 max
     * gain.
     */
    private val pnc560CaptureGainProfile = NativeAudioGainProfile(
        baseGain = 0.75f,
        maxGain = 0.75f,
        targetRms = 4500,
        noiseFloorRms = 250,
    )

    /**
     * Selected only for a Google Pixel 7a with no matching product profile. Its values equal
     * modernDefault except screenPttInputMode, which is RAW_MOTION_EVENT here and GESTURE_PRESS
     * there, so the two differ only in how on-screen PTT input is read.
     */
    private val pixelReference = DeviceCapabilityProfile(
        id = "pixel_reference",
        label = "Pixel reference",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        maintainIdlePublisherStandby = false,
        bindIdlePublisherStandbyRemote = false,
        keepPublisherTrackArmedInStandby = false,
        maintainIdlePublisherLocalOfferPrearm = false,
        armPublisherTrackDuringLocalOfferPrearm = false,
        reuseActivePublisherAsStandby = true,
        publisherStandbyReleaseGraceMs = 5_000L,
        refreshPublisherTrackOnActivation = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        listenerRecoveryDelayMs = 1_800L,
        captureAudioSource = MediaRecorder.AudioSource.MIC,
        opusCodecConfig = NativeOpusCodec.lowCpuRealtimeConfig,
    )

    /**
     * Matched by manufacturer and model alone, with no SDK check. It is the only profile that
     * spells out every keepalive field: 20 ms interval, log every 1_500 frames, comfort noise 16.
     */
    private val huaweiLegacy = DeviceCapabilityProfile(
        id = "huawei_legacy_sdk28",
        label = "Huawei legacy",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        maintainIdlePublisherStandby = false,
        bindIdlePublisherStandbyRemote = false,
        keepPublisherTrackArmedInStandby = false,
        maintainIdlePublisherLocalOfferPrearm = false,
        armPublisherTrackDuringLocalOfferPrearm = false,
        reuseActivePublisherAsStandby = true,
        publisherStandbyReleaseGraceMs = 5_000L,
        refreshPublisherTrackOnActivation = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        listenerRecoveryDelayMs = 350L,
        idlePlayoutKeepalive = IdlePlayoutKeepaliveProfile(
            enabled = true,
            intervalMs = 20,
            logEveryFrames = 1_500L,
            comfortNoiseAmplitude = 16.toShort(),
        ),
        captureAudioSource = MediaRecorder.AudioSource.MIC,
        opusCodecConfig = NativeOpusCodec.lowCpuRealtimeConfig,
    )

    /**
     * The only profile that sets armPublisherTrackDuringLocalOfferPrearm to true.
     */
    private val anetcallA7 = DeviceCapabilityProfile(
        id = "AnetcallA7",
        label = "Anetcall A7",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        maintainIdlePublisherStandby = false,
        bindIdlePublisherStandbyRemote = false,
        keepPublisherTrackArmedInStandby = false,
        maintainIdlePublisherLocalOfferPrearm = false,
        armPublisherTrackDuringLocalOfferPrearm = true,
        reuseActivePublisherAsStandby = true,
        publisherStandbyReleaseGraceMs = 5_000L,
        refreshPublisherTrackOnActivation = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        listenerRecoveryDelayMs = 350L,
        captureAudioSource = MediaRecorder.AudioSource.MIC,
        enableCaptureAudioEffects = false,
        setCommunicationModeForCapture = false,
        opusCodecConfig = NativeOpusCodec.lowCpuRealtimeConfig,
        precreateIdleCaptureResources = true,
        primeIdleCaptureOnPrecreate = true,
    )

    /**
     * The only profile with REMOTE_STANDBY bring-up and with both maintainIdlePublisherStandby and
     * bindIdlePublisherStandbyRemote on, and its 3_000 ms standby release grace sits between the
     * 1_000 ms PNC value and the usual 5_000 ms. Its keepalive sets only enabled, so interval, log
     * rate and comfort noise come from the IdlePlayoutKeepaliveProfile defaults rather than the
     * explicit values huaweiLegacy uses.
     */
    private val anetcallH58 = DeviceCapabilityProfile(
        id = "AnetcallH58",
        label = "Anetcall H58",
        publisherBringUpStrategy = PublisherBringUpStrategy.REMOTE_STANDBY,
        maintainIdlePublisherStandby = true,
        bindIdlePublisherStandbyRemote = true,
        keepPublisherTrackArmedInStandby = false,
        maintainIdlePublisherLocalOfferPrearm = false,
        armPublisherTrackDuringLocalOfferPrearm = false,
        reuseActivePublisherAsStandby = true,
        publisherStandbyReleaseGraceMs = 3_000L,
        refreshPublisherTrackOnActivation = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        listenerRecoveryDelayMs = 350L,
        idlePlayoutKeepalive = IdlePlayoutKeepaliveProfile(
            enabled = true,
        ),
        captureAudioSource = MediaRecorder.AudioSource.MIC,
        enableCaptureAudioEffects = false,
        setCommunicationModeForCapture = false,
        opusCodecConfig = NativeOpusCodec.lowCpuRealtimeConfig,
    )

    /**
     * The only profile with capture start and stop audio parameter strings; the two toggle the
     * same key between 1 and 0, so a change to one needs the matching change to the other. Like
     * anetcallA7 and anetcallH58, it captures from MIC with capture effects and communication mode
     * off.
     */
    private val anetcallJD950 = DeviceCapabilityProfile(
        id = "AnetcallJD950",
        label = "Anetcall JD950",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        maintainIdlePublisherStandby = false,
        bindIdlePublisherStandbyRemote = false,
        keepPublisherTrackArmedInStandby = false,
        maintainIdlePublisherLocalOfferPrearm = false,
        armPublisherTrackDuringLocalOfferPrearm = false,
        reuseActivePublisherAsStandby = true,
        publisherStandbyReleaseGraceMs = 5_000L,
        refreshPublisherTrackOnActivation = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        listenerRecoveryDelayMs = 500L,
        captureAudioSource = MediaRecorder.AudioSource.MIC,
        enableCaptureAudioEffects = false,
        setCommunicationModeForCapture = false,
        opusCodecConfig = NativeOpusCodec.lowCpuRealtimeConfig,
        captureStartAudioParameters = "ForceUseSpecificMic=1",
        captureStopAudioParameters = "ForceUseSpecificMic=0",
    )

    /**
     * Uses GESTURE_PRESS like modernDefault, which no other product-matched profile does, with an
     * 800 ms listener recovery delay. It does not set enableCaptureAudioEffects or
     * setCommunicationModeForCapture, so those come from the DeviceCapabilityProfile defaults.
     */
    private val anetcallOWW235 = DeviceCapabilityProfile(
        id = "AnetcallOWW235",
        label = "Anetcall OWW235",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        maintainIdlePublisherStandby = false,
        bindIdlePublisherStandbyRemote = false,
        keepPublisherTrackArmedInStandby = false,
        maintainIdlePublisherLocalOfferPrearm = false,
        armPublisherTrackDuringLocalOfferPrearm = false,
        reuseActivePublisherAsStandby = true,
        publisherStandbyReleaseGraceMs = 5_000L,
        refreshPublisherTrackOnActivation = false,
        screenPttInputMode = ScreenPttInputMode.GESTURE_PRESS,
        listenerRecoveryDelayMs = 800L,
        captureAudioSource = MediaRecorder.AudioSource.MIC,
        opusCodecConfig = NativeOpusCodec.lowCpuRealtimeConfig,
    )

    /**
     * Along with pnc560, the only profile that captures from VOICE_COMMUNICATION with capture
     * effects and communication mode on; both also use the shortest standby release grace, 1_000
     * ms.
     */
    private val pnc460 = DeviceCapabilityProfile(
        id = "PNC460",
        label = "PNC460",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        maintainIdlePublisherStandby = false,
        bindIdlePublisherStandbyRemote = false,
        keepPublisherTrackArmedInStandby = false,
        maintainIdlePublisherLocalOfferPrearm = false,
        armPublisherTrackDuringLocalOfferPrearm = false,
        reuseActivePublisherAsStandby = true,
        publisherStandbyReleaseGraceMs = 1_000L,
        refreshPublisherTrackOnActivation = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        listenerRecoveryDelayMs = 500L,
        captureAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        enableCaptureAudioEffects = true,
        setCommunicationModeForCapture = true,
        captureAudioGainProfile = pnc460CaptureGainProfile,
        playoutAudioGainProfile = pncConservativePlayoutGainProfile,
        opusCodecConfig = NativeOpusCodec.lowCpuRealtimeConfig,
    )

    /**
     * Reached only when the terminal product profile id equals TerminalProductProfiles.pnc560.id;
     * no manufacturer or model check leads here.
     */
    private val pnc560 = DeviceCapabilityProfile(
        id = "PNC560",
        label = "PNC560",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        maintainIdlePublisherStandby = false,
        bindIdlePublisherStandbyRemote = false,
        keepPublisherTrackArmedInStandby = false,
        maintainIdlePublisherLocalOfferPrearm = false,
        armPublisherTrackDuringLocalOfferPrearm = false,
        reuseActivePublisherAsStandby = true,
        publisherStandbyReleaseGraceMs = 1_000L,
        refreshPublisherTrackOnActivation = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        listenerRecoveryDelayMs = 500L,
        captureAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        enableCaptureAudioEffects = true,
        setCommunicationModeForCapture = true,
        captureAudioGainProfile = pnc560CaptureGainProfile,
        playoutAudioGainProfile = pncConservativePlayoutGainProfile,
        opusCodecConfig = NativeOpusCodec.lowCpuRealtimeConfig,
    )

    /**
     * Fallback for every device whose product profile, manufacturer and model match nothing above
     * and whose SDK is above Android 10 (Q, API 29).
     */
    private val modernDefault = DeviceCapabilityProfile(
        id = "modern_default",
        label = "Modern default",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        maintainIdlePublisherStandby = false,
        bindIdlePublisherStandbyRemote = false,
        keepPublisherTrackArmedInStandby = false,
        maintainIdlePublisherLocalOfferPrearm = false,
        armPublisherTrackDuringLocalOfferPrearm = false,
        reuseActivePublisherAsStandby = true,
        publisherStandbyReleaseGraceMs = 5_000L,
        refreshPublisherTrackOnActivation = false,
        screenPttInputMode = ScreenPttInputMode.GESTURE_PRESS,
        listenerRecoveryDelayMs = 1_800L,
        captureAudioSource = MediaRecorder.AudioSource.MIC,
        opusCodecConfig = NativeOpusCodec.lowCpuRealtimeConfig,
    )

    /**
     * Leaves captureAudioSource and the hot-capture and echo flags at the
     * DeviceCapabilityProfile defaults. This is unlike standardAndroidLegacy, which pins MIC and
     * turns both flags off.
     */
    private val legacyDefault = DeviceCapabilityProfile(
        id = "legacy_default",
        label = "Legacy compatibility",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        maintainIdlePublisherStandby = false,
        bindIdlePublisherStandbyRemote = false,
        keepPublisherTrackArmedInStandby = false,
        maintainIdlePublisherLocalOfferPrearm = false,
        armPublisherTrackDuringLocalOfferPrearm = false,
        reuseActivePublisherAsStandby = true,
        publisherStandbyReleaseGraceMs = 5_000L,
        refreshPublisherTrackOnActivation = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        listenerRecoveryDelayMs = 500L,
        opusCodecConfig = NativeOpusCodec.lowCpuRealtimeConfig,
    )

    /**
     * Reached only through the standardAndroidLegacy product profile id, whatever the SDK; an
     * unmatched device on API 29 or lower gets legacyDefault instead.
     */
    private val standardAndroidLegacy = DeviceCapabilityProfile(
        id = "standard_android_legacy",
        label = "Standard Android Legacy",
        publisherBringUpStrategy = PublisherBringUpStrategy.COLD_ON_GRANT,
        maintainIdlePublisherStandby = false,
        bindIdlePublisherStandbyRemote = false,
        keepPublisherTrackArmedInStandby = false,
        maintainIdlePublisherLocalOfferPrearm = false,
        armPublisherTrackDuringLocalOfferPrearm = false,
        reuseActivePublisherAsStandby = true,
        publisherStandbyReleaseGraceMs = 5_000L,
        refreshPublisherTrackOnActivation = false,
        screenPttInputMode = ScreenPttInputMode.RAW_MOTION_EVENT,
        listenerRecoveryDelayMs = 500L,
        captureAudioSource = MediaRecorder.AudioSource.MIC,
        enableCaptureAudioEffects = false,
        setCommunicationModeForCapture = false,
        opusCodecConfig = NativeOpusCodec.lowCpuRealtimeConfig,
    )

    /**
     * Returns one of the shared profiles above by checking, in order, the product profile id, the
     * Build manufacturer and model, and the SDK level. The default argument runs
     * TerminalProductProfileResolver.resolve on each call made without one, and passing a profile
     * lets a caller choose the product branch directly.
     */
    fun resolve(
        terminalProductProfile: TerminalProductProfile = TerminalProductProfileResolver.resolve(),
    ): DeviceCapabilityProfile {
        // Null becomes empty and surrounding spaces are dropped; lowercasing with Locale.ROOT
        // keeps the comparison independent of the device locale, so " Pixel 7a" becomes "pixel
        // 7a".
        val manufacturer = Build.MANUFACTURER?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val model = Build.MODEL?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val sdkInt = Build.VERSION.SDK_INT
        // Branches are tried top to bottom and the first match wins: a Pixel 7a whose product
        // profile id is pnc460 gets pnc460, not pixelReference.
        return when {
            terminalProductProfile.id == TerminalProductProfiles.anetcallH58.id -> anetcallH58
            terminalProductProfile.id == TerminalProductProfiles.anetcallA7.id -> anetcallA7
            terminalProductProfile.id == TerminalProductProfiles.anetcallJD950.id -> anetcallJD950
            terminalProductProfile.id == TerminalProductProfiles.anetcallOWW235.id -> anetcallOWW235
            terminalProductProfile.id == TerminalProductProfiles.pnc460.id -> pnc460
            terminalProductProfile.id == TerminalProductProfiles.pnc560.id -> pnc560
            terminalProductProfile.id == TerminalProductProfiles.standardAndroidLegacy.id ->
                standardAndroidLegacy
            // Exact equality after normalizing, so a model such as "pixel 7a pro" falls through to
            // the SDK check.
            manufacturer == "google" && model == "pixel 7a" -> pixelReference
            // Placed above the SDK check so this model gets huaweiLegacy at any SDK level instead
            // of legacyDefault.
            manufacturer == "huawei" && model == "lld-al20" -> huaweiLegacy
            // Q is API 29: API 28 gives legacyDefault, and API 30 gives modernDefault.
            sdkInt <= Build.VERSION_CODES.Q -> legacyDefault
            else -> modernDefault
        }
    }
}
