/*
 * Gives each kind of audio session owner a numeric priority, the set of resources it uses, and an
 * exclusive flag that defaults to false. Larger numbers mark call-type owners, and smaller ones
 * mark message playback and diagnostics.
 */
package com.mellenor.realtimeptt.core.model

enum class AudioSessionOwner(
    val priority: Int,
    val resources: Set<AudioSessionResource>,
    val exclusive: Boolean = false,
) {
    /**
     * Highest value at 1000; this owner and the three below it all claim both resources
     * exclusively.
     */
    PhoneCallInterruption(1000, setOf(AudioSessionResource.Capture, AudioSessionResource.Playback), exclusive = true),
    EmergencySos(950, setOf(AudioSessionResource.Capture, AudioSessionResource.Playback), exclusive = true),
    VideoCall(900, setOf(AudioSessionResource.Capture, AudioSessionResource.Playback), exclusive = true),
    VoiceCall(850, setOf(AudioSessionResource.Capture, AudioSessionResource.Playback), exclusive = true),
    /**
     * The non-exclusive owners run from 700 down to 200.
     */
    PttFloorTransmit(700, setOf(AudioSessionResource.Capture, AudioSessionResource.Playback)),
    PttGroupReceive(600, setOf(AudioSessionResource.Playback)),
    AiRealtime(500, setOf(AudioSessionResource.Capture, AudioSessionResource.Playback)),
    VoiceMessageRecording(300, setOf(AudioSessionResource.Capture)),
    VoiceMessagePlayback(200, setOf(AudioSessionResource.Playback)),
    /**
     * Lowest priority, at 100, yet still exclusive, unlike the owners just above it.
     */
    Diagnostics(100, setOf(AudioSessionResource.Capture, AudioSessionResource.Playback), exclusive = true),
}
