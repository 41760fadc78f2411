/*
 * Bundles the WebRTC peer connection, its audio source and track, the factory and the held audio
 * session lease for one call and media session, so one value carries all of it.
 */
package com.mellenor.realtimeptt

import com.mellenor.realtimeptt.core.model.AudioSessionLease
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory

internal data class ActiveVoiceCallMediaSession(
    val callId: String,
    val mediaSessionId: String,
    val peerConnection: PeerConnection,
    val audioSource: AudioSource,
    val audioTrack: AudioTrack,
    val factory: PeerConnectionFactory,
    val audioLease: AudioSessionLease,
)
