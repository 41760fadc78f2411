// Stand-in for org.webrtc.PeerConnection of io.github.webrtc-sdk:android, whose native engine
// (jingle_peerconnection_so) can't load on the JVM. Test class path only: it precedes the AAR's classes there, so
// the app's call code runs unchanged on it. It writes offer SDP text, reads the remote answer and the
// candidates in them, gathers one loopback host candidate, and reports the signaling, gathering and ICE states:
// ICE connects when the remote description offers a UDP candidate to pair with, and fails when it offers none.
// It carries no audio. Callbacks come on one signaling thread, as from the engine.
package org.webrtc

import java.net.InetAddress
import java.util.concurrent.Executors
import kotlin.random.Random
import org.webrtc.RtpTransceiver.RtpTransceiverDirection

/**
 * createOffer gives each transceiver without a mid the lowest unused number and writes the offer.
 * setLocalDescription then moves to HAVE_LOCAL_OFFER and queues gather, which writes the host
 * candidate into the stored local text. setRemoteDescription checks the answer against the offer's
 * m-lines and attaches remote tracks, and connectIfReady settles ICE once, when both descriptions
 * are set and gathering is complete. All work runs as tasks on one executor shared by every
 * instance, changing state under lock and calling back outside it.
 */
class PeerConnection internal constructor(private val observer: Observer) {
    /**
     * Lacks the library's DISCONNECTED state; the states listed are the only ones this class can
     * report.
     */
    enum class IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        CLOSED,
    }

    enum class IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE,
    }

    /**
     * Lacks the library's HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER, since nextSignalingState
     * accepts no provisional answer.
     */
    enum class SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_REMOTE_OFFER,
        CLOSED,
    }

    enum class SdpSemantics {
        UNIFIED_PLAN,
    }

    enum class ContinualGatheringPolicy {
        GATHER_ONCE,
    }

    interface Observer {
        fun onSignalingChange(newState: SignalingState)

        fun onIceConnectionChange(newState: IceConnectionState)

        fun onIceGatheringChange(newState: IceGatheringState)

        fun onIceCandidate(candidate: IceCandidate)

        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>) = Unit

        fun onTrack(transceiver: RtpTransceiver) = Unit
    }

    /** Unified plan and one gathering pass are all the stand-in does; the two fields keep the caller's choice. */
    class RTCConfiguration(@JvmField var iceServers: List<IceServer>) {
        @JvmField
        var sdpSemantics = SdpSemantics.UNIFIED_PLAN

        @JvmField
        var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
    }

    /** Credentials are taken and dropped: the stand-in contacts no STUN or TURN server. */
    class IceServer private constructor(@JvmField val urls: List<String>) {
        class Builder internal constructor(private val urls: List<String>) {
            fun setUsername(username: String): Builder = this

            fun setPassword(password: String): Builder = this

            fun createIceServer(): IceServer = IceServer(urls)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String): Builder = Builder(listOf(uri))
        }
    }

    /** One m= section of a description, as read back from its text. */
    private class MediaSection(
        val mid: String,
        val rejected: Boolean,
        val direction: RtpTransceiverDirection,
        val trackId: String?,
        val candidates: List<String>,
        val hasIceCredentials: Boolean,
        val hasFingerprint: Boolean,
    ) {
        val sends: Boolean
            get() = !rejected && (direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.SEND_ONLY)
    }

    private val lock = Any()
    private val transceivers = mutableListOf<RtpTransceiver>()
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private val iceUfrag = randomIceChars(8)
    private val icePwd = randomIceChars(24)
    private val fingerprint = (1..32).joinToString(":") { "%02X".format(Random.nextInt(256)) }
    private var hostCandidate: String? = null
    private var remoteSections: List<MediaSection> = emptyList()

    @Volatile
    private var local: SessionDescription? = null

    @Volatile
    private var signaling = SignalingState.STABLE

    @Volatile
    private var gathering = IceGatheringState.NEW

    @Volatile
    private var iceState = IceConnectionState.NEW

    /** Carries the gathered candidates once gathering is complete. */
    val localDescription: SessionDescription?
        get() = local

    fun iceGatheringState(): IceGatheringState = gathering

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        synchronized(lock) {
            val transceiver = RtpTransceiver(RtpTransceiverDirection.SEND_RECV).also { transceivers += it }
            transceiver.sender.track = track
            transceiver.sender.streamIds = streamIds
            return transceiver.sender
        }
    }

    /**
     * mediaType is ignored here, unlike the library, which creates a video transceiver for video;
     * every section writeOffer produces is audio.
     */
    fun addTransceiver(
        mediaType: MediaStreamTrack.MediaType,
        init: RtpTransceiver.RtpTransceiverInit,
    ): RtpTransceiver {
        synchronized(lock) {
            return RtpTransceiver(init.direction).also { transceivers += it }
        }
    }

    /**
     * The constraints are ignored here, while the library applies offer constraints such as
     * OfferToReceiveAudio.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        post {
            val sdp = synchronized(lock) {
                if (signaling == SignalingState.CLOSED) {
                    null
                } else {
                    for (transceiver in transceivers.filter { it.mid == null }) {
                        transceiver.mid = generateSequence(0) { it + 1 }.map { it.toString() }
                            .first { mid -> transceivers.none { it.mid == mid } }
                    }
                    writeOffer()
                }
            }
            if (sdp == null) {
                observer.onCreateFailure("CreateOffer called when PeerConnection is closed.")
            } else {
                observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp))
            }
        }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        setDescription(observer) { events ->
            val next = nextSignalingState(sdp.type, local = true)
            readSections(sdp.description)
            local = withCandidates(sdp)
            signaling = next
            events += { this.observer.onSignalingChange(next) }
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        setDescription(observer) { events ->
            val next = nextSignalingState(sdp.type, local = false)
            val failure = "Failed to set remote ${sdp.type.canonicalForm()} sdp: "
            val sections = readSections(sdp.description)
            check(sections.all { it.rejected || it.hasIceCredentials }) { failure + "Called with SDP without ice-ufrag and ice-pwd." }
            check(sections.all { it.rejected || it.hasFingerprint }) { failure + "Called with SDP without DTLS fingerprint." }
            val offered = readSections(requireNotNull(local).description).map { it.mid }
            check(sections.map { it.mid } == offered) { failure + "The order of m-lines in answer doesn't match order in offer." }
            remoteSections = sections
            for (section in sections) {
                val transceiver = transceivers.first { it.mid == section.mid }
                if (section.sends && transceiver.receives && transceiver.receiver.remoteTrack == null) {
                    transceiver.receiver.remoteTrack = AudioTrack(section.trackId ?: "remote-audio-${section.mid}")
                    events += {
                        this.observer.onAddTrack(transceiver.receiver, emptyArray())
                        this.observer.onTrack(transceiver)
                    }
                }
            }
            signaling = next
            events += { this.observer.onSignalingChange(next) }
        }
    }

    /** Later calls fail as on a closed connection; no callback follows. */
    fun close() {
        synchronized(lock) {
            signaling = SignalingState.CLOSED
            iceState = IceConnectionState.CLOSED
        }
    }

    /** Closes the connection; the stand-in holds no native object to free. */
    fun dispose() = close()

    private fun nextSignalingState(type: SessionDescription.Type, local: Boolean): SignalingState {
        // The app always offers: a local offer, then the remote answer.
        val offer = type == SessionDescription.Type.OFFER
        // Accepts only a local offer while STABLE and a remote answer while HAVE_LOCAL_OFFER. A
        // remote offer or a local answer, which the library accepts as the answering side, fails
        // here with the wrong-state message.
        return when {
            local && offer && signaling == SignalingState.STABLE -> SignalingState.HAVE_LOCAL_OFFER
            !local && !offer && signaling == SignalingState.HAVE_LOCAL_OFFER -> SignalingState.STABLE
            else -> throw IllegalStateException(
                "Failed to set ${if (local) "local" else "remote"} ${type.canonicalForm()} sdp: Called in wrong state: $signaling"
            )
        }
    }

    /**
     * Applies a description under the lock, then reports its events and the result; gathering and ICE follow as
     * their own steps.
     */
    private fun setDescription(observer: SdpObserver, apply: (MutableList<() -> Unit>) -> Unit) {
        post {
            val events = mutableListOf<() -> Unit>()
            val failure = synchronized(lock) { runCatching { apply(events) }.exceptionOrNull() }
            if (failure != null) {
                observer.onSetFailure(failure.message ?: "Failed to set session description.")
                return@post
            }
            events.forEach { it() }
            observer.onSetSuccess()
            if (local != null) {
                post(::gather)
            }
            connectIfReady()
        }
    }

    private fun gather() {
        val started = synchronized(lock) {
            val start = gathering == IceGatheringState.NEW && signaling != SignalingState.CLOSED
            if (start) gathering = IceGatheringState.GATHERING
            start
        }
        if (!started) {
            return
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        val candidate = "candidate:${Random.nextInt(1, Int.MAX_VALUE)} 1 udp $HOST_PRIORITY $LOOPBACK " +
            "${Random.nextInt(49152, 65536)} typ host generation 0"
        val mids = synchronized(lock) {
            hostCandidate = candidate
            val updated = local?.let(::withCandidates)
            local = updated
            gathering = IceGatheringState.COMPLETE
            updated?.let { readSections(it.description) }.orEmpty().map { it.mid.takeUnless { _ -> it.rejected } }
        }
        mids.forEachIndexed { index, mid -> if (mid != null) observer.onIceCandidate(IceCandidate(mid, index, candidate)) }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        connectIfReady()
    }

    /** Runs once both descriptions are in place and gathering is done. */
    private fun connectIfReady() {
        val connected = synchronized(lock) {
            val ready = iceState == IceConnectionState.NEW && signaling == SignalingState.STABLE &&
                gathering == IceGatheringState.COMPLETE && remoteSections.isNotEmpty()
            if (!ready) {
                return
            }
            val paired = hostCandidate != null && remoteSections.any { section ->
                !section.rejected && section.candidates.any(::isUdpComponentOne)
            }
            iceState = if (paired) IceConnectionState.CONNECTED else IceConnectionState.FAILED
            paired
        }
        // No connectivity checks run, so CHECKING is followed at once by the outcome, and
        // COMPLETED is never reported.
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        observer.onIceConnectionChange(if (connected) IceConnectionState.CONNECTED else IceConnectionState.FAILED)
    }

    /** One opus section a transceiver, all bundled. */
    private fun writeOffer(): String {
        val lines = mutableListOf("v=0", "o=- $sessionId 2 IN IP4 127.0.0.1", "s=-", "t=0 0")
        if (transceivers.isNotEmpty()) {
            lines += "a=group:BUNDLE ${transceivers.joinToString(" ") { it.mid.orEmpty() }}"
        }
        for (transceiver in transceivers) {
            lines += "m=audio 9 UDP/TLS/RTP/SAVPF $OPUS_PAYLOAD"
            lines += listOf("c=IN IP4 0.0.0.0", "a=ice-ufrag:$iceUfrag", "a=ice-pwd:$icePwd")
            lines += listOf("a=fingerprint:sha-256 $fingerprint", "a=setup:actpass", "a=mid:${transceiver.mid}")
            lines += "a=" + transceiver.direction.name.lowercase().replace("_", "")
            val track = transceiver.sender.track
            if (track != null && transceiver.sends) {
                lines += "a=msid:${transceiver.sender.streamIds.firstOrNull() ?: "-"} ${track.trackId}"
            }
            lines += listOf("a=rtcp-mux", "a=rtpmap:$OPUS_PAYLOAD opus/48000/2")
        }
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    /** Adds the gathered host candidate to each accepted section. */
    private fun withCandidates(description: SessionDescription): SessionDescription {
        val candidate = hostCandidate ?: return description
        val (session, media) = splitSections(description.description)
        val lines = session + media.flatMap { section ->
            if (section.first().split(' ').getOrNull(1) == "0") section else section + "a=$candidate"
        }
        return SessionDescription(description.type, lines.joinToString("\r\n", postfix = "\r\n"))
    }

    private fun readSections(sdp: String): List<MediaSection> {
        val (session, media) = splitSections(sdp)
        require(session.firstOrNull() == "v=0") { "Failed to parse SessionDescription." }
        return media.mapIndexed { index, section ->
            fun attribute(name: String, scope: List<String> = section) =
                scope.firstOrNull { it.startsWith("a=$name:") }?.substringAfter("a=$name:")
            val direction = section.firstNotNullOfOrNull { line -> SDP_DIRECTIONS[line.removePrefix("a=")] }
            MediaSection(
                mid = attribute("mid") ?: index.toString(),
                rejected = section.first().split(' ').getOrNull(1) == "0",
                direction = direction ?: RtpTransceiverDirection.SEND_RECV,
                trackId = attribute("msid")?.split(' ')?.getOrNull(1),
                candidates = section.filter { it.startsWith("a=candidate:") }.map { it.removePrefix("a=") },
                hasIceCredentials = (attribute("ice-ufrag") ?: attribute("ice-ufrag", session)) != null &&
                    (attribute("ice-pwd") ?: attribute("ice-pwd", session)) != null,
                hasFingerprint = (attribute("fingerprint") ?: attribute("fingerprint", session)) != null,
            )
        }
    }

    private fun post(task: () -> Unit) {
        signalingThread.execute(task)
    }

    companion object {
        private const val OPUS_PAYLOAD = "111"

        /** RFC 8445 priority of a host candidate: type preference 126, local preference 65535, component 1. */
        private const val HOST_PRIORITY = (126L shl 24) + (65535L shl 8) + (256 - 1)
        private val LOOPBACK: String = InetAddress.getLoopbackAddress().hostAddress ?: "127.0.0.1"
        private val SDP_DIRECTIONS = RtpTransceiverDirection.entries.associateBy { it.name.lowercase().replace("_", "") }
        private val signalingThread = Executors.newSingleThreadExecutor { task ->
            Thread(task, "webrtc-stand-in-signaling").apply { isDaemon = true }
        }

        private fun randomIceChars(count: Int): String {
            val alphabet = ('a'..'z') + ('A'..'Z') + ('0'..'9') + '+' + '/'
            return (1..count).map { alphabet.random() }.joinToString("")
        }

        /** "candidate:<foundation> <component> <transport> <priority> <address> <port> typ <type> ..." */
        private fun isUdpComponentOne(candidate: String): Boolean {
            val fields = candidate.removePrefix("candidate:").split(' ')
            return fields.size >= 8 && fields[1] == "1" && fields[2].equals("udp", ignoreCase = true) && fields[6] == "typ"
        }

        /** The session lines, then each m= section's lines; blank lines and line ends dropped. */
        private fun splitSections(sdp: String): Pair<List<String>, List<List<String>>> {
            val lines = sdp.lines().map { it.trimEnd('\r') }.filter { it.isNotEmpty() }
            val session = lines.takeWhile { !it.startsWith("m=") }
            val media = mutableListOf<MutableList<String>>()
            for (line in lines.drop(session.size)) {
                if (line.startsWith("m=")) media += mutableListOf<String>()
                media.last() += line
            }
            return session to media
        }
    }
}
