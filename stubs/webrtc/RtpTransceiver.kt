// Stand-in for org.webrtc.RtpTransceiver, RtpSender and RtpReceiver of io.github.webrtc-sdk:android, whose native
// engine can't load on the JVM. Test class path only; see PeerConnection.kt.
package org.webrtc

class RtpTransceiver internal constructor(internal val direction: RtpTransceiverDirection) {
    enum class RtpTransceiverDirection {
        SEND_RECV,
        SEND_ONLY,
        RECV_ONLY,
        INACTIVE,
    }

    class RtpTransceiverInit(internal val direction: RtpTransceiverDirection)

    internal var mid: String? = null
    /**
     * Internal here, whereas the library's RtpTransceiver exposes getSender() to callers.
     */
    internal val sender = RtpSender()
    val receiver = RtpReceiver()

    internal val sends: Boolean
        get() = direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.SEND_ONLY

    internal val receives: Boolean
        get() = direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.RECV_ONLY
}

class RtpSender internal constructor() {
    internal var track: MediaStreamTrack? = null
    internal var streamIds: List<String> = emptyList()
}

class RtpReceiver internal constructor() {
    @Volatile
    internal var remoteTrack: MediaStreamTrack? = null

    fun track(): MediaStreamTrack? = remoteTrack
}
