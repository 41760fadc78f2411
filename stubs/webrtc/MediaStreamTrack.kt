// Stand-in for the org.webrtc media objects of io.github.webrtc-sdk:android (MediaConstraints, MediaStreamTrack,
// AudioTrack, AudioSource, MediaStream, IceCandidate), whose native engine can't load on the JVM.
// Test class path only; they carry no audio. See PeerConnection.kt.
package org.webrtc

class MediaConstraints {
    /** Read by nothing here: the stand-in has no audio processing to configure. */
    @JvmField
    val mandatory: MutableList<KeyValuePair> = ArrayList()

    class KeyValuePair(val key: String, val value: String)
}

open class MediaStreamTrack internal constructor(internal val trackId: String) {
    enum class MediaType {
        MEDIA_TYPE_AUDIO,
    }

    @Volatile
    private var enabled = true

    @Volatile
    private var disposed = false

    fun setEnabled(enable: Boolean): Boolean {
        check(!disposed) { "MediaStreamTrack has been disposed." }
        enabled = enable
        return true
    }

    fun dispose() {
        disposed = true
    }
}

class AudioTrack internal constructor(trackId: String) : MediaStreamTrack(trackId)

class AudioSource internal constructor() {
    fun dispose() = Unit
}

class MediaStream internal constructor()

class IceCandidate(
    @JvmField val sdpMid: String,
    @JvmField val sdpMLineIndex: Int,
    @JvmField val sdp: String,
)
