package com.mellenor.realtimeptt

import android.media.MediaRecorder

/**
 * Fields without defaults must be chosen per profile; the rest fall back to standard capture,
 * playout and Opus settings.
 */
data class DeviceCapabilityProfile(
    val id: String,
    val label: String,
    val publisherBringUpStrategy: PublisherBringUpStrategy,
    val maintainIdlePublisherStandby: Boolean,
    val bindIdlePublisherStandbyRemote: Boolean,
    val keepPublisherTrackArmedInStandby: Boolean,
    val maintainIdlePublisherLocalOfferPrearm: Boolean,
    val armPublisherTrackDuringLocalOfferPrearm: Boolean,
    val reuseActivePublisherAsStandby: Boolean,
    val publisherStandbyReleaseGraceMs: Long,
    val refreshPublisherTrackOnActivation: Boolean,
    val screenPttInputMode: ScreenPttInputMode,
    val listenerRecoveryDelayMs: Long,
    val idlePlayoutKeepalive: IdlePlayoutKeepaliveProfile = IdlePlayoutKeepaliveProfile(),
    val captureAudioSource: Int = MediaRecorder.AudioSource.VOICE_COMMUNICATION,
    val enableCaptureAudioEffects: Boolean = true,
    val setCommunicationModeForCapture: Boolean = true,
    val captureAudioGainProfile: NativeAudioGainProfile =
        NativeAudioQualityProfile.DEFAULT_CAPTURE_GAIN_PROFILE,
    val playoutAudioGainProfile: NativeAudioGainProfile =
        NativeAudioQualityProfile.DEFAULT_PLAYOUT_GAIN_PROFILE,
    val opusCodecConfig: NativeOpusCodecConfig = NativeOpusCodec.standardConfig,
    // Raw-Opus bridge path; off by default.
    val useNativeOpusBridge: Boolean = false,
    // When true, allocate the local publisher's capture resources while idle
    // instead of at the start of TX.
    val precreateIdleCaptureResources: Boolean = false,
    // When true, prime the idle capture graph right after it is precreated.
    val primeIdleCaptureOnPrecreate: Boolean = false,
    // Optional audio-parameter payloads applied around native capture start/stop;
    // empty means none.
    val captureStartAudioParameters: String = "",
    val captureStopAudioParameters: String = ""
) {
    /**
     * This and localOfferPrearmPublisher read the same enum, so at most one of them is true.
     */
    val warmStandbyPublisher: Boolean
        get() = publisherBringUpStrategy == PublisherBringUpStrategy.REMOTE_STANDBY

    /**
     * Under this strategy residentHotTalkPublisher is always false, whatever the standby flags
     * say.
     */
    val localOfferPrearmPublisher: Boolean
        get() = publisherBringUpStrategy == PublisherBringUpStrategy.LOCAL_OFFER_PREARM

    /**
     * True only under REMOTE_STANDBY with both idle-standby flags set; clearing either flag turns
     * it off even when the strategy stays REMOTE_STANDBY.
     */
    val residentHotTalkPublisher: Boolean
        get() = warmStandbyPublisher && maintainIdlePublisherStandby && bindIdlePublisherStandbyRemote
}
